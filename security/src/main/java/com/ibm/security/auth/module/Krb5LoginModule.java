package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Krb5LoginModule implements LoginModule {
   private static final String serviceKeysKey = decodeString(
      xorEncodeChars(""));
   private static final String usernameKey = decodeString(
      xorEncodeChars(""));
   private static final String principalKey = decodeString(
      xorEncodeChars(""));
   private static final String passwordKey = decodeString(
      xorEncodeChars(""));
   private static final String ticketKey = decodeString(
      xorEncodeChars(""));
   private static String[] strings = new String[]{
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars("")),
      decodeString(xorEncodeChars(""))};
   private static HashMap<String, Object> knownOptions = new HashMap<String, Object>(20);

   // Option names accepted in the login configuration
   static {
      knownOptions.put(strings[128], null);
      knownOptions.put(strings[95], null);
      knownOptions.put(strings[111], null);
      knownOptions.put(decodeString(xorEncodeChars("")), null);
      knownOptions.put(strings[125], null);
      knownOptions.put(strings[136], null);
      knownOptions.put(strings[140], null);
      knownOptions.put(strings[8], null);
      knownOptions.put(strings[0], null);
      knownOptions.put(strings[118], null);
      knownOptions.put(strings[112], null);
      knownOptions.put(strings[96], null);
      knownOptions.put(strings[104], null);
      knownOptions.put(strings[133], null);
      knownOptions.put(strings[132], null);
      knownOptions.put(strings[120], null);
      knownOptions.put(strings[134], null);
   }

   private Subject subject;
   private CallbackHandler callbackHandler;
   private Map<String, Object> sharedState;
   private Map<String, ?> options;
   private KDCOptions kdcOptions;
   private String username = null;
   private PrincipalName principal;
   private char[] password = null;
   private String ccachePath;
   private InputStream ccacheStream;
   private String keytabPath;
   private Callback[] callbacks;
   private KerberosKey[] keys;
   private KeyTab keyTab = null;
   private KerberosTicket ticket;
   private KerberosPrincipal kerberosPrincipal;
   private Debug debug = new Debug();
   private boolean succeeded = false;
   private boolean committed = false;
   private boolean promptEnabled = true;
   private boolean useNativeCache = false;
   private boolean useDefaultKeytab = false;
   private boolean storeState = false;
   private boolean forwardable = false;
   private boolean proxiable = false;
   private boolean renewable = false;
   private int loginMode = 1;
   private boolean refreshConfig = false;
   private boolean renewTgt = false;
   boolean storePass;
   boolean useFirstPass;
   boolean displayMessage;
   boolean passwordSet;

   public void initialize(
      Subject subject,
      CallbackHandler handler,
      Map<String, ?> sharedState,
      Map<String, ?> options
   ) {
      this.resetState();
      this.subject = subject;
      this.callbackHandler = handler;
      if(sharedState != null) {
         this.sharedState = (Map)sharedState;
      }

      this.options = (Map)options;
      this.refreshConfig = strings[2].equalsIgnoreCase((String)options.get(strings[132]));
      this.renewTgt = strings[2].equalsIgnoreCase((String)options.get(strings[133]));
      this.storeState = strings[2].equalsIgnoreCase((String)options.get(strings[134]));
   }

   public boolean login() throws LoginException {
      String tmpUsername = System.getProperty(strings[146]);
      if(tmpUsername != null && this.username == null) {
         this.username = (new StringBuffer(tmpUsername)).toString();
      }

      this.processOptions(this.options);
      if(this.refreshConfig) {
         try {
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[148]);
            }

            Config.refresh();
         }
         catch(KrbException e) {
            throw new LoginException(e.getMessage());
         }
      }

      if(this.useFirstPass || this.storePass) {
         Object tmpPassword = this.sharedState.get(passwordKey);
         if(tmpPassword != null) {
            if(tmpPassword instanceof char[]) {
               this.password = ((char[])tmpPassword).clone();
               this.passwordSet = true;
            }
            else if(tmpPassword instanceof String) {
               this.password = ((String)tmpPassword).toCharArray();
               this.passwordSet = true;
            }
            else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[150]);
            }
         }
         else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[141]);
         }
      }

      try {
         this.succeeded = this.attemptLogin();
      }
      catch(LoginException e) {
         if(this.storePass && this.passwordSet) {
            this.succeeded = false;
         }
         else {
            this.clearPassword();
            throw e;
         }
      }
      catch(Exception e) {
         this.clearPassword();
         throw new LoginException(e.toString());
      }

      if(!this.succeeded && this.storePass && this.passwordSet) {
         this.clearPassword();
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[142]);
         }

         try {
            this.succeeded = this.attemptLogin();
         }
         catch(LoginException e) {
            this.succeeded = false;
            this.clearPassword();
            throw e;
         }
      }

      if(!this.succeeded) {
         this.clearPassword();
         return false;
      }
      else {
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[143]);
         }

         if(this.storePass) {
            try {
               if(this.username != null && !this.sharedState.containsKey(usernameKey)) {
                  this.sharedState.put(usernameKey, this.username);
                  if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                     this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[144] + this.username + strings[145]);
                  }
               }

               if(this.password != null && !this.sharedState.containsKey(passwordKey)) {
                  this.sharedState.put(passwordKey, this.password.clone());
                  if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                     this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[147]);
                  }
               }
            }
            catch(Exception e) {
               if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[149] + e);
               }
            }
         }

         this.clearPassword();
         return this.succeeded;
      }
   }

   private void clearPassword() {
      if(this.password != null) {
         try {
            Arrays.fill(this.password, '\u0000');
            this.password = null;
         }
         catch(Exception e) {
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[10]);
            }
         }

      }
   }

   private boolean attemptLogin() throws LoginException {
      Credentials credentials = null;
      switch(this.loginMode) {
      case 0: {
         Credentials keyTabCreds = this.acquireFromKeyTab(0, this.promptEnabled);
         if(this.promptEnabled && credentials == null) {
            keyTabCreds = this.deriveKeysFromPassword();
         }

         if(keyTabCreds == null) {
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               String msg = this.promptEnabled?strings[13]:strings[15];
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, msg + strings[16]);
            }

            this.succeeded = false;
            return false;
         }

         credentials = this.acquireTgtFromCache();
         if(this.ccachePath == null && !this.useNativeCache && credentials == null) {
            credentials = this.acquireServiceTgt(keyTabCreds);
         }

         if(credentials != null) {
            try {
               credentials.setServiceKeys(keyTabCreds.getServiceKeys());
            }
            catch(Exception e) {
               I18NException.throwLoginException(strings[17], new String[]{e.toString()});
            }
         }
         break;
      }
      case 1:
         credentials = this.acquireTgtFromCache();
         if(this.promptEnabled && credentials == null) {
            credentials = this.acquireTgtWithPassword();
         }
         break;
      case 2:
         credentials = this.acquireFromKeyTab(2, this.promptEnabled);
         if(this.promptEnabled && credentials == null) {
            credentials = this.deriveKeysFromPassword();
         }
         break;
      default:
         I18NException.throwLoginException(strings[18], new Integer[]{new Integer(this.loginMode)});
      }

      if(credentials == null && this.loginMode != 2) {
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19]);
         }

         return false;
      }
      else {
         try {
            if(this.loginMode == 1 || this.loginMode == 0) {
               this.kerberosPrincipal = new KerberosPrincipal(credentials.getClient().toString());
               this.ticket = new KerberosTicket(credentials.getEncoded(), this.kerberosPrincipal, new KerberosPrincipal(credentials.getServer().toString()), credentials.getSessionKey().getBytes(), credentials.getSessionKey().getEType(), credentials.getFlags(), credentials.getAuthTime(), credentials.getStartTime(), credentials.getEndTime(), credentials.getRenewTill(), credentials.getClientAddresses());
            }

            if(this.keyTab == null && this.loginMode == 2 || this.loginMode == 0) {
               EncryptionKey[] keys = credentials.getServiceKeys();
               if(keys == null) {
                  I18NException.throwFailedLoginException(strings[20]);
               }

               this.keys = new KerberosKey[keys.length];

               for(int i = 0; i < keys.length; ++i) {
                  Integer kvno = keys[i].getKeyVersionNumber();
                  this.keys[i] = new KerberosKey(this.kerberosPrincipal, keys[i].getBytes(), keys[i].getEType(), kvno != null?kvno.intValue():0);
               }
            }

            if(this.storeState) {
               this.sharedState.put(principalKey, this.kerberosPrincipal);
               if(this.keys != null) {
                  this.sharedState.put(serviceKeysKey, this.keys);
               }

               if(this.ticket != null) {
                  this.sharedState.put(ticketKey, this.ticket);
               }

               if(this.kerberosPrincipal != null) {
                  this.sharedState.put(principalKey, this.kerberosPrincipal);
               }
            }
         }
         catch(Exception e) {
            I18NException.throwFailedLoginException(strings[14], new String[]{e.toString()});
         }

         if(this.storePass) {
            this.username = this.kerberosPrincipal.getName();
         }

         return true;
      }
   }

   private String promptKeytabPath() throws LoginException, FailedLoginException {
      if(this.callbackHandler == null) {
         throw new LoginException(strings[37]);
      }
      else {
         Object pathValue = strings[5];
         TextInputCallback pathCB = null;

         try {
            PropertyResource resources = PropertyResource.getGeneralInstance();
            String prompt = resources.getString(strings[36]);
            pathCB = new DefaultKeytabTextInputCallback(prompt);
            if(this.callbacks == null || this.callbacks.length == 0) {
               this.callbacks = new Callback[1];
            }

            this.callbacks[0] = pathCB;
            this.callbackHandler.handle(this.callbacks);
            String text = pathCB.getText();
            if(text != null) {
               pathValue = text;
            }
         }
         catch(Exception e) {
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               ;
            }
         }

         return (String)pathValue;
      }
   }

   private String promptKeytabFile() throws LoginException, FailedLoginException {
      if(this.callbackHandler == null) {
         throw new LoginException(strings[37]);
      }
      else {
         String fileValue = null;
         TextInputCallback fileCB = null;

         try {
            PropertyResource resources = PropertyResource.getGeneralInstance();
            String prompt = resources.getString(strings[48]);
            fileCB = new DefaultKeytabTextInputCallback(prompt);
            if(this.callbacks == null || this.callbacks.length == 0) {
               this.callbacks = new Callback[1];
            }

            this.callbacks[0] = fileCB;
            this.callbackHandler.handle(this.callbacks);
            fileValue = fileCB.getText();
         }
         catch(Exception e) {
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               ;
            }
         }

         return fileValue;
      }
   }

   private String promptCcachePath() throws LoginException, FailedLoginException {
      if(this.callbackHandler == null) {
         throw new LoginException(strings[37]);
      }
      else {
         Object pathValue = strings[5];
         TextInputCallback pathCB = null;

         try {
            PropertyResource resources = PropertyResource.getGeneralInstance();
            String prompt = resources.getString(strings[63]);
            pathCB = new DefaultCcacheTextInputCallback(prompt);
            if(this.callbacks == null || this.callbacks.length == 0) {
               this.callbacks = new Callback[1];
            }

            this.callbacks[0] = pathCB;
            this.callbackHandler.handle(this.callbacks);
            String text = pathCB.getText();
            if(text != null) {
               pathValue = text;
            }
         }
         catch(Exception e) {
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               ;
            }
         }

         return (String)pathValue;
      }
   }

   private String promptCcacheFile() throws LoginException, FailedLoginException {
      if(this.callbackHandler == null) {
         throw new LoginException(strings[37]);
      }
      else {
         String fileValue = null;
         TextInputCallback fileCB = null;

         try {
            PropertyResource resources = PropertyResource.getGeneralInstance();
            String prompt = resources.getString(strings[73]);
            fileCB = new CcacheFileTextInputCallback(prompt);
            if(this.callbacks == null || this.callbacks.length == 0) {
               this.callbacks = new Callback[1];
            }

            this.callbacks[0] = fileCB;
            this.callbackHandler.handle(this.callbacks);
            fileValue = fileCB.getText();
         }
         catch(Exception e) {
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               ;
            }
         }

         return fileValue;
      }
   }

   public boolean commit() throws LoginException {
      if(!this.succeeded) {
         this.resetState();
         return false;
      }
      else {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[76] + this.kerberosPrincipal);

         try {
            AccessController.doPrivileged(new CommitAction(this));
         }
         catch(PrivilegedActionException e) {
            throw new LoginException(e.getException().toString());
         }
         catch(Exception e) {
            throw new LoginException(e.toString());
         }

         this.committed = true;
         return true;
      }
   }

   public boolean abort() throws LoginException {
      if(this.committed) {
         this.logout();
      }
      else {
         this.resetState();
      }

      return true;
   }

   public boolean logout() throws LoginException {
      boolean status = true;
      if(this.committed) {
         status = ((Boolean)AccessController.doPrivileged(new LogoutAction(this))).booleanValue();
      }

      this.resetState();
      return status;
   }

   private void processOptions(Map<String, ?> options) throws LoginException {
      this.validateOptionKeys(options);
      String value = (String)options.get(strings[118]);
      if(value != null) {
         BitSet debugLevel;
         if(!value.equalsIgnoreCase(strings[2]) && !value.equalsIgnoreCase(strings[1])) {
            if(!value.equalsIgnoreCase(strings[5]) && !value.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[124], new String[]{value});
            }
            else {
               debugLevel = new BitSet();
               debugLevel.set(Debug.OPTS_OFF);
               this.debug = new Debug(debugLevel);
            }
         }
         else {
            debugLevel = new BitSet();
            debugLevel.set(Debug.OPTS_ALL);
            this.debug = new Debug(debugLevel);
         }

         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[126] + value);
         }
      }

      value = (String)options.get(strings[128]);
      if(value != null && this.username == null) {
         this.username = value;
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[130] + this.username);
         }
      }

      value = (String)options.get(strings[95]);
      if(value != null) {
         if(value.equalsIgnoreCase(strings[97])) {
            this.loginMode = 2;
         }
         else if(value.equalsIgnoreCase(strings[99])) {
            this.loginMode = 1;
         }
         else if(!value.equalsIgnoreCase(strings[101]) && !value.equalsIgnoreCase(strings[103])) {
            I18NException.throwLoginException(strings[105], new String[]{value});
         }
         else {
            this.loginMode = 0;
         }

         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[107] + this.getModeName(this.loginMode));
         }
      }
      else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[107] + this.getModeName(this.loginMode) + strings[109]);
      }

      this.processCcacheOptions(options);
      this.processKeytabOptions(options);
      this.kdcOptions = new KDCOptions();
      value = (String)options.get(strings[111]);
      if(value != null) {
         if(!value.equalsIgnoreCase(strings[2]) && !value.equalsIgnoreCase(strings[1])) {
            if(!value.equalsIgnoreCase(strings[5]) && !value.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[117], new String[]{value});
            }
            else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[115]);
            }
         }
         else {
            this.forwardable = true;
            this.kdcOptions.set(1, true);
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[113] + this.forwardable);
            }
         }
      }
      else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[113] + this.forwardable + strings[109]);
      }

      value = (String)options.get(strings[120]);
      if(value != null) {
         if(!value.equalsIgnoreCase(strings[2]) && !value.equalsIgnoreCase(strings[1])) {
            if(!value.equalsIgnoreCase(strings[5]) && !value.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[117], new String[]{value});
            }
            else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[123]);
            }
         }
         else {
            this.renewable = true;
            this.kdcOptions.set(8, true);
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[122] + this.renewable);
            }
         }
      }
      else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[122] + this.renewable + strings[109]);
      }

      value = (String)options.get(strings[125]);
      if(value != null) {
         if(!value.equalsIgnoreCase(strings[2]) && !value.equalsIgnoreCase(strings[1])) {
            if(!value.equalsIgnoreCase(strings[5]) && !value.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[131], new String[]{value});
            }
            else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[129]);
            }
         }
         else {
            this.proxiable = true;
            this.kdcOptions.set(3, true);
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[127] + this.proxiable);
            }
         }
      }
      else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[127] + this.proxiable + strings[109]);
      }

      value = (String)options.get(strings[96]);
      if(value != null) {
         if(!value.equalsIgnoreCase(strings[2]) && !value.equalsIgnoreCase(strings[1])) {
            if(!value.equalsIgnoreCase(strings[5]) && !value.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[102], new String[]{value});
            }
            else if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[100]);
            }
         }
         else {
            this.storePass = true;
            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[98] + this.storePass);
            }
         }
      }
      else {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[98] + this.storePass + strings[109]);
      }

      value = (String)options.get(strings[104]);
      if(value != null) {
         if(!value.equalsIgnoreCase(strings[2]) && !value.equalsIgnoreCase(strings[1])) {
            if(!value.equalsIgnoreCase(strings[5]) && !value.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[110], new String[]{value});
            }
            else {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[108]);
            }
         }
         else {
            this.useFirstPass = true;
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[106] + this.useFirstPass);
         }
      }
      else {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[106] + this.useFirstPass + strings[109]);
      }

      value = (String)options.get(strings[112]);
      if(value != null) {
         if(!value.equalsIgnoreCase(strings[2]) && !value.equalsIgnoreCase(strings[1])) {
            if(!value.equalsIgnoreCase(strings[5]) && !value.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[119], new String[]{value});
            }
            else {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[116]);
            }
         }
         else {
            this.displayMessage = true;
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[114] + this.displayMessage);
         }
      }
      else {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[114] + this.displayMessage + strings[109]);
      }

      this.validateConfiguration();
      this.promptEnabled = this.isCredentialMissing();
      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[121] + (this.promptEnabled?strings[1]:strings[3]));
   }

   private void processCcacheOptions(Map<String, ?> options) throws LoginException {
      String pvalue = (String)options.get(strings[136]);
      if((pvalue == null || "".equals(pvalue.trim())) && (this.loginMode == 1 || this.loginMode == 0)) {
         Object promptedVal = strings[5];

         String promptedVal1;
         try {
            promptedVal1 = this.promptCcachePath();
         }
         catch(Throwable e) {
            promptedVal1 = (String)promptedVal;
         }

         if(promptedVal1 != null) {
            pvalue = promptedVal1;
         }
      }

      if(pvalue != null && !"".equals(pvalue.trim())) {
         if(!pvalue.equalsIgnoreCase(strings[2]) && !pvalue.equalsIgnoreCase(strings[1])) {
            if(!pvalue.equalsIgnoreCase(strings[5]) && !pvalue.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[137], new String[]{pvalue});
            }
            else {
               this.useNativeCache = false;
            }
         }
         else {
            this.useNativeCache = true;
         }

         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[138] + this.useNativeCache);
         }
      }
      else {
         this.useNativeCache = false;
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[139]);
         }
      }

      pvalue = (String)options.get(strings[140]);
      if(!this.useNativeCache && (pvalue == null || "".equals(pvalue.trim())) && (this.loginMode == 1 || this.loginMode == 0)) {
         String promptedVal2 = null;

         try {
            promptedVal2 = this.promptCcacheFile();
         }
         catch(Throwable e) {
            ;
         }

         if(promptedVal2 != null) {
            pvalue = promptedVal2;
         }
      }

      this.ccachePath = pvalue != null && !"".equals(pvalue.trim())?pvalue:null;
      if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[135] + this.ccachePath);
      }

   }

   private void processKeytabOptions(Map<String, ?> options) throws LoginException {
      String pvalue = (String)options.get(strings[0]);
      if((pvalue == null || "".equals(pvalue.trim())) && (this.loginMode == 2 || this.loginMode == 0)) {
         Object promptedVal = strings[5];

         String promptedVal1;
         try {
            promptedVal1 = this.promptKeytabPath();
         }
         catch(Throwable e) {
            promptedVal1 = (String)promptedVal;
         }

         pvalue = promptedVal1;
      }

      if(pvalue != null && !"".equals(pvalue.trim())) {
         if(!pvalue.equalsIgnoreCase(strings[2]) && !pvalue.equalsIgnoreCase(strings[1])) {
            if(!pvalue.equalsIgnoreCase(strings[5]) && !pvalue.equalsIgnoreCase(strings[3])) {
               I18NException.throwLoginException(strings[4], new String[]{pvalue});
            }
            else {
               this.useDefaultKeytab = false;
            }
         }
         else {
            this.useDefaultKeytab = true;
         }

         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[6] + this.useDefaultKeytab);
         }
      }
      else {
         this.useDefaultKeytab = false;
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7]);
         }
      }

      pvalue = (String)options.get(strings[8]);
      if(!this.useDefaultKeytab && (pvalue == null || "".equals(pvalue.trim())) && (this.loginMode == 2 || this.loginMode == 0)) {
         try {
            pvalue = this.promptKeytabFile();
         }
         catch(Throwable e) {
            ;
         }
      }

      this.keytabPath = pvalue != null && !"".equals(pvalue.trim())?pvalue:null;
      if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[9] + this.keytabPath);
      }

   }

   private void validateOptionKeys(Map<String, ?> options) throws LoginException {
      Set keySet = options.keySet();
      if(keySet != null) {
         String key = null;
         Iterator iterator = keySet.iterator();

         while(iterator.hasNext()) {
            try {
               key = (String)iterator.next();
            }
            catch(Exception e) {
               I18NException.throwLoginException(strings[11], new String[]{e.toString()});
            }

            if(!knownOptions.containsKey(key)) {
               I18NException.throwLoginException(strings[12], new String[]{key});
            }
         }

      }
   }

   private void resetState() {
      this.clearPassword();
      if(this.keys != null) {
         try {
            for(int i = 0; i < this.keys.length; ++i) {
               this.keys[i].destroy();
               this.keys[i] = null;
            }
         }
         catch(Exception e) {
            ;
         }

         this.keys = null;
         if(this.sharedState != null && this.sharedState.containsKey(serviceKeysKey)) {
            this.sharedState.remove(serviceKeysKey);
         }
      }

      if(this.ticket != null) {
         try {
            this.ticket.destroy();
         }
         catch(Exception e) {
            ;
         }

         this.ticket = null;
         if(this.sharedState != null && this.sharedState.containsKey(ticketKey)) {
            this.sharedState.remove(ticketKey);
         }
      }

      if(this.sharedState != null && this.sharedState.containsKey(principalKey)) {
         this.sharedState.remove(principalKey);
      }

      if(this.callbacks != null) {
         Arrays.fill(this.callbacks, (Callback)null);
         this.callbacks = null;
      }

      this.loginMode = 1;
      this.kerberosPrincipal = null;
      this.username = null;
      this.kdcOptions = null;
      this.ccachePath = null;
      this.keytabPath = null;
      this.useDefaultKeytab = false;
      this.useNativeCache = false;
      this.promptEnabled = true;
      this.ccacheStream = null;
   }

   private boolean isCredentialMissing() throws LoginException {
      switch(this.loginMode) {
      case 0:
         return this.keytabPath == null && !this.useDefaultKeytab;
      case 1:
         return this.ccachePath == null && !this.useNativeCache;
      case 2:
         return this.keytabPath == null && !this.useDefaultKeytab;
      default:
         I18NException.throwLoginException(strings[18], new Integer[]{new Integer(this.loginMode)});
         return false;
      }
   }

   private void validateConfiguration() throws LoginException {
      if(this.loginMode != 0 && ((this.ccachePath != null || this.useNativeCache) && (this.keytabPath != null || this.useDefaultKeytab))) {
         I18NException.throwLoginException(strings[53]);
      }

      if(this.loginMode == 1) {
         if(this.keytabPath != null || this.useDefaultKeytab) {
            I18NException.throwLoginException(strings[55]);
         }
      }
      else if(this.loginMode == 2 && (this.ccachePath != null || this.useNativeCache)) {
         I18NException.throwLoginException(strings[56]);
      }

      if(this.ccachePath != null && this.useNativeCache) {
         I18NException.throwLoginException(strings[57]);
      }

      if(this.ccachePath == null && this.renewTgt && !this.useNativeCache) {
         I18NException.throwLoginException(strings[58]);
      }

      if(this.keytabPath != null && this.useDefaultKeytab) {
         I18NException.throwLoginException(strings[59]);
      }

      if(this.forwardable || this.proxiable || this.renewable) {
         if(this.ccachePath != null || this.useNativeCache) {
            I18NException.throwLoginException(strings[60]);
         }

         if(this.loginMode == 2) {
            I18NException.throwLoginException(strings[61], new String[]{this.getModeDescription(this.loginMode)});
         }
      }

      if(this.useFirstPass && (this.ccachePath != null || this.keytabPath != null || this.useNativeCache || this.useDefaultKeytab)) {
         I18NException.throwLoginException(strings[62]);
      }

      if(this.ccachePath != null) {
         try {
            this.ccacheStream = (new URL(this.ccachePath)).openStream();
         }
         catch(MalformedURLException e) {
            I18NException.throwLoginException(strings[52], new String[]{this.ccachePath, e.toString()});
         }
         catch(IOException e) {
            I18NException.throwLoginException(strings[54], new String[]{this.ccachePath, e.toString()});
         }
      }

   }

   private Credentials acquireTgtWithPassword() throws LoginException, FailedLoginException {
      Credentials credentials = null;
      this.promptForPrincipal();
      credentials = null;

      try {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[69] + this.principal);
         String sname = this.principal.getRealmString();
         if(sname == null) {
            throw new LoginException(strings[70] + this.principal);
         }

         sname = strings[72] + sname;
         PrincipalName server = new PrincipalName(sname);
         if(this.password == null || this.password.length == 0) {
            I18NException.throwFailedLoginException(strings[67]);
         }

         StringBuffer tmpString = new StringBuffer();
         tmpString.append(this.password);
         tmpString = null;
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[68] + this.principal);
         KrbAsReqBuilder builder = new KrbAsReqBuilder(this.principal, this.password);
         builder.setOptions(this.kdcOptions);
         builder.setTarget(server);
         credentials = builder.action().getCreds();
         builder.destroy();
      }
      catch(KrbException e) {
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            ;
         }

         I18NException.throwFailedLoginException(strings[33], new String[]{e.toString()});
      }
      catch(Exception e) {
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            ;
         }

         I18NException.throwFailedLoginException(strings[33], new String[]{e.toString()});
      }

      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[71]);
      return credentials;
   }

   private Credentials acquireServiceTgt(Credentials credentials) throws LoginException, FailedLoginException {
      try {
         PrincipalName client = credentials.getClient();
         String sname = client.getRealmString();
         if(sname == null) {
            I18NException.throwFailedLoginException(strings[75], new String[]{client.toString()});
         }

         PrincipalName server = new PrincipalName(strings[72] + sname);
         server.setRealm(sname);
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[69] + client);
         EncryptionKey[] keys = credentials.getServiceKeys();
         if(keys == null || keys.length == 0) {
            I18NException.throwFailedLoginException(strings[74]);
         }

         Vector eTypeList = new Vector(keys.length);

         for(int i = 0; i < keys.length; ++i) {
            Integer eType = new Integer(keys[i].getEType());
            if(eTypeList.indexOf(eType) == -1) {
               eTypeList.add(eType);
            }
         }

         Integer[] eTypeArray = (Integer[])eTypeList.toArray(new Integer[0]);
         int[] eTypes = new int[eTypeArray.length];

         for(int i = 0; i < eTypes.length; ++i) {
            eTypes[i] = eTypeArray[i].intValue();
         }

         Exception failure = null;
         KrbAsReqBuilder builder;
         if(null != this.password) {
            builder = new KrbAsReqBuilder(this.principal, this.password);
         }
         else {
            builder = new KrbAsReqBuilder(this.principal, this.keyTab);
         }

         builder.setOptions(this.kdcOptions);
         builder.setTarget(server);
         Credentials retVal = builder.action().getCreds();
         builder.destroy();
         if(retVal == null) {
            if(failure != null) {
               throw failure;
            }

            I18NException.throwFailedLoginException(strings[33]);
         }

         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[71]);
         return retVal;
      }
      catch(FailedLoginException e) {
         throw e;
      }
      catch(KrbException e) {
         I18NException.throwFailedLoginException(strings[33], new String[]{e.toString()});
      }
      catch(Exception e) {
         I18NException.throwFailedLoginException(strings[33], new String[]{e.toString()});
      }

      return null;
   }

   private Credentials acquireTgtFromCache() throws FailedLoginException, LoginException {
      Credentials credentials = null;
      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[24] + this.username);
      this.promptForPrincipal();

      try {
         PrincipalName name = null;
         if(this.username != null && !"".equals(this.username.trim())) {
            name = new PrincipalName(this.username);
         }

         credentials = null;
         if(this.useNativeCache || this.ccachePath != null) {
            if(this.useNativeCache) {
               String keystr = strings[26];
               String ccacheName = System.getenv(strings[28]);
               String ccacheURL = null;
               if(ccacheName != null && ccacheName.length() >= 5 && ccacheName.substring(0, 5).equalsIgnoreCase(strings[26])) {
                  ccacheURL = ccacheName.substring(strings[26].length());
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[30] + ccacheURL + strings[32]);
               }

               credentials = Credentials.acquireTGTFromCache(name, ccacheURL);
            }
            else if(this.ccachePath != null) {
               try {
                  credentials = Credentials.acquireTGTFromCache(name, this.ccacheStream);
               }
               catch(IOException e) {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[34] + this.ccacheStream.toString());
               }
               catch(Exception e) {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[34] + this.ccacheStream.toString());
               }
            }

            if(credentials == null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[35]);
               credentials = Credentials.getDefaultNativeCreds();
               if(credentials != null) {
                  PrincipalName client = credentials.getClient();
                  if(name != null && !client.equals(name)) {
                     credentials = null;
                     this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + client + strings[22] + name + strings[23]);
                  }
               }
            }
         }

         if(credentials != null && !this.isTicketValid(credentials)) {
            if(this.renewTgt) {
               credentials = this.renewCredentials(credentials);
            }
            else {
               credentials = null;
               if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25]);
               }
            }
         }

         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            if(credentials != null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[27]);
            }
            else if(this.username != null) {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[29] + this.username);
            }
            else {
               this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[31]);
            }
         }

         return credentials;
      }
      catch(KrbException e) {
         I18NException.throwFailedLoginException(strings[33], new String[]{e.toString()});
      }
      catch(Exception e) {
         I18NException.throwFailedLoginException(strings[33], new String[]{e.toString()});
      }

      return null;
   }

   private Credentials acquireFromKeyTab(int credentialType, boolean promptEnabled) throws LoginException {
      Credentials retVal = null;
      if(promptEnabled) {
         return null;
      }
      else {
         if(this.username == null || "".equals(this.username.trim())) {
            I18NException.throwFailedLoginException(strings[46]);
         }

         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[47] + this.username);
         int nameType = 1;

         try {
            this.principal = new PrincipalName(this.username, nameType);
         }
         catch(RealmException e) {
            I18NException.throwLoginException(strings[38]);
         }

         if(this.kerberosPrincipal == null) {
            this.kerberosPrincipal = new KerberosPrincipal(this.username, nameType);
         }

         try {
            EncryptionKey[] encryptionKeys = null;
            if(this.keytabPath != null && !"".equals(this.keytabPath)) {
               this.keyTab = KeyTab.getInstance(new File(this.keytabPath));
            }
            else if(this.useDefaultKeytab) {
               this.keyTab = KeyTab.getInstance();
            }

            if(this.keyTab != null) {
               if(credentialType != 2) {
                  encryptionKeys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.principal);
                  if(encryptionKeys == null || encryptionKeys.length == 0) {
                     this.keyTab = null;
                     if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                        System.out.println(strings[39] + this.principal + strings[40] + (this.keytabPath == null?strings[41]:this.keytabPath));
                     }
                  }

                  retVal = new Credentials(this.principal, encryptionKeys);
               }
               else {
                  KerberosKey[] kerberosKeys = this.keyTab.getKeys(this.kerberosPrincipal);
                  if(kerberosKeys == null || kerberosKeys.length == 0) {
                     this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[42] + this.username);
                     I18NException.throwFailedLoginException(strings[43], new String[]{this.username});
                  }
               }
            }

            if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
               if(retVal != null) {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[44]);
               }
               else if(this.username != null) {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[42] + this.username);
               }
               else {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[45]);
               }
            }

            return retVal;
         }
         catch(Exception e) {
            e.printStackTrace();
            I18NException.throwFailedLoginException(strings[33], new String[]{e.toString()});
            return null;
         }
      }
   }

   private Credentials deriveKeysFromPassword() throws LoginException {
      Credentials retVal = null;
      this.promptForPrincipal();
      this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[51] + this.principal);
      retVal = null;

      try {
         Config config = Config.getInstance();
         int[] eTypes = config.defaultEtype(strings[49]);
         if(eTypes != null && eTypes.length != 0) {
            EncryptionKey[] keys = new EncryptionKey[eTypes.length];

            for(int i = 0; i < keys.length; ++i) {
               keys[i] = new EncryptionKey(String.valueOf(this.password), this.principal.getSalt(), eTypes[i]);
            }

            retVal = new Credentials(this.principal, keys);
         }
         else {
            String salt = this.principal.getSalt();
            EncryptionKey key = new EncryptionKey(String.valueOf(this.password), salt);
            retVal = new Credentials(this.principal, key);
         }
      }
      catch(Exception e) {
         I18NException.throwLoginException(strings[50], new String[]{e.toString()});
      }

      return retVal;
   }

   private Credentials renewCredentials(Credentials creds) {
      Credentials retVal;
      try {
         if(!creds.isRenewable()) {
            I18NException.throwFailedLoginException(strings[65]);
         }

         if(System.currentTimeMillis() > creds.getRenewTill().getTime()) {
            I18NException.throwFailedLoginException(strings[65]);
         }

         retVal = creds.renew();
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[66]);
         }
      }
      catch(Exception e) {
         retVal = null;
         if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
            this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[64] + e.getMessage());
         }
      }

      return retVal;
   }

   private boolean isTicketValid(Credentials creds) {
      boolean status = false;
      Date endTime = creds.getEndTime();
      if(endTime != null) {
         if(System.currentTimeMillis() <= endTime.getTime()) {
            status = true;
         }
      }
      else {
         status = true;
      }

      return status;
   }

   private void promptForPrincipal() throws LoginException {
      boolean promptUser = this.username == null;
      if(!this.promptEnabled) {
         this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[83]);
      }
      else {
         if(this.callbackHandler == null) {
            throw new LoginException(strings[85] + (this.username == null?strings[86]:" ") + strings[77]);
         }
         else {
            char[] pw = null;
            PasswordCallback pwCB = null;
            Callback[] callbacks = new Callback[1];
            if(this.displayMessage) {
               try {
                  callbacks[0] = new TextOutputCallback(0, strings[78]);
                  this.callbackHandler.handle(callbacks);
               }
               catch(Exception e) {
                  this.debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[79] + e);
               }
            }

            try {
               if(promptUser) {
                  PropertyResource profile = PropertyResource.getGeneralInstance();
                  String nPrompt = profile.getString(strings[80]);
                  NameCallback nameCB = new NameCallback(nPrompt);
                  callbacks[0] = nameCB;
                  this.callbackHandler.handle(callbacks);
                  this.username = nameCB.getName();
               }

               if(this.username != null) {
                  int nameType = 3;
                  if(this.loginMode == 1) {
                     nameType = 1;
                  }

                  this.principal = new PrincipalName(this.username, nameType);
                  this.kerberosPrincipal = new KerberosPrincipal(this.username, nameType);
               }
               else {
                  I18NException.throwLoginException(strings[81]);
               }

               if(this.principal == null) {
                  I18NException.throwLoginException(strings[38]);
               }

               if(this.password == null && this.ccachePath == null && !this.useNativeCache) {
                  short maxLength = 40;
                  String principalName = this.principal.toString();
                  String temp;
                  if(principalName.length() > maxLength) {
                     temp = strings[82];
                  }
                  else {
                     temp = strings[84];
                  }

                  PropertyResource resources = PropertyResource.getGeneralInstance();
                  String message = resources.getFormattedString(temp, new String[]{principalName.toString()});
                  pwCB = new PasswordCallback(message, false);
                  callbacks[0] = pwCB;
                  this.callbackHandler.handle(callbacks);
                  char[] tmpPW = pwCB != null?pwCB.getPassword():null;
                  if(tmpPW != null && tmpPW.length > 0) {
                     this.password = new char[tmpPW.length];
                     System.arraycopy(tmpPW, 0, this.password, 0, tmpPW.length);
                  }
               }
            }
            catch(LoginException e) {
               if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                  ;
               }

               throw e;
            }
            catch(Exception e) {
               if(this.debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                  ;
               }

               throw new LoginException(e.toString());
            }
            finally {
               if(pwCB != null) {
                  pwCB.clearPassword();
               }

            }

         }
      }
   }

   private String getModeDescription(int mode) {
      PropertyResource pr = PropertyResource.getGeneralInstance();
      switch(mode) {
      case 0:
         return pr.getString(strings[88]);
      case 1:
         return pr.getString(strings[90]);
      case 2:
         return pr.getString(strings[87]);
      default:
         return pr.getFormattedString(strings[89], new Integer[]{new Integer(mode)});
      }
   }

   private String getModeName(int mode) {
      switch(mode) {
      case 0:
         return strings[92];
      case 1:
         return strings[94];
      case 2:
         return strings[91];
      default:
         return strings[93] + mode;
      }
   }

   static KerberosPrincipal getPrincipal(Krb5LoginModule target) {
      return target.kerberosPrincipal;
   }

   static Subject getSubject(Krb5LoginModule target) {
      return target.subject;
   }

   static Debug getDebug(Krb5LoginModule target) {
      return target.debug;
   }

   static KerberosTicket getTicket(Krb5LoginModule target) {
      return target.ticket;
   }

   static KeyTab getKeyTab(Krb5LoginModule target) {
      return target.keyTab;
   }

   static KerberosKey[] getServiceKeys(Krb5LoginModule target) {
      return target.keys;
   }

   // Strings shorter than two characters get their first character flipped; an empty string never leaves the loop.
   private static char[] xorEncodeChars(String str) {
      char[] cryptedChars = str.toCharArray();
      int l;
      do {
         l = cryptedChars.length;
         if(l >= 2) {
            return cryptedChars;
         }
      } while(l == 0);
      cryptedChars[0] = (char)(cryptedChars[0] ^ 45);
      return cryptedChars;
   }

   // XORs every character with a five-step key; the first character is decoded before the length is checked.
   private static String decodeString(char[] chars) {
      int seed = 0;
      do {
         int q;
         switch(seed % 5) {
         case 0:
            q = 52;
            break;
         case 1:
            q = 120;
            break;
         case 2:
            q = 120;
            break;
         case 3:
            q = 43;
            break;
         default:
            q = 45;
         }

         chars[seed] = (char)(chars[seed] ^ q);
         ++seed;
      } while(seed < chars.length);
      return (new String(chars)).intern();
   }

}
