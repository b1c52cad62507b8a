package com.ibm.security.jgss.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up message texts in the general message resource of the security classes.
 * A key that the resource does not hold comes back as itself.
 */
public class PropertyResource {

  private static final String GENERAL_BUNDLE = "com.ibm.security.jgss.i18n.general";

  private static PropertyResource generalInstance;

  private final ResourceBundle bundle;

  private PropertyResource(String bundleName) {
    ResourceBundle found = null;
    try {
      found = ResourceBundle.getBundle(bundleName);
    } catch (MissingResourceException e) {
      // no texts shipped: every key answers as itself
    }
    bundle = found;
  }

  /**
   * Builds the shared instance on first use. Synchronized so that concurrent first calls create
   * only one instance.
   */
  public static synchronized PropertyResource getGeneralInstance() {
    if (generalInstance == null)
      generalInstance = new PropertyResource(GENERAL_BUNDLE);
    return generalInstance;
  }

  /**
   * A null key returns null. A key that is missing, or any key when no resource was found, returns
   * the key itself.
   */
  public String getString(String key) {
    if (bundle != null && key != null && bundle.containsKey(key))
      return bundle.getString(key);
    return key;
  }
}
