/*
 * Implements a non-blocking TLS engine: callers pass network bytes to unwrap and application bytes
 * to wrap, and each result's handshake status tells them what to call next. Both paths first drive
 * a lazily built client or server handshaker while the state is start or handshake. Unwrap then
 * decrypts, MAC-checks and dispatches one inbound record by TLS content type, while wrap pushes
 * queued handshake, alert and application records through a HandshakeQueue. An integer state moves
 * from start to handshake, from data to renegotiate when a new handshake begins, and to closed
 * after close or a fatal alert. Read and write cipher pairs are swapped on change-cipher-spec and
 * disposed on close or failure, and client mode must be chosen before the first handshake.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

/**
 * wrap and unwrap each take their own lock first and then the engine monitor for state checks, so
 * one thread can wrap while another unwraps; doWrap also holds flushLock while writing records.
 */
public final class SSLEngineImpl extends SSLEngine
{
  /**
   * Holds one of the STATE_ constants. STATE_ERROR is set only briefly inside fatalAlert before it
   * becomes STATE_CLOSED, and tests such as state < STATE_ERROR depend on the numeric order of the
   * constants.
   */
  private int state;
  // Connection states held in 'state'
  private final static int STATE_START = 0;
  private final static int STATE_HANDSHAKE = 1;
  private final static int STATE_DATA = 2;
  private final static int STATE_RENEGOTIATE = 3;
  private final static int STATE_ERROR = 4;
  private final static int STATE_CLOSED = 6;
  /**
   * Set once inbound closes or a fatal alert happens; from then on doUnwrap returns CLOSED without
   * reading any input.
   */
  private boolean inboundDone = false;
  /**
   * Outbound queue. flushOutput places handshake and alert records in it, doWrap drains it through
   * process, and its hasData and isDrained answers drive NEED_WRAP in computeHandshakeStatus and
   * the result of isOutboundDone.
   */
  HandshakeQueue writeState;
  private SslContextImpl config;
  /**
   * Non-null only while a handshake or renegotiation is running; it is cleared when it reports
   * done or invalidated.
   */
  Handshaker handshaker;
  private SessionImpl session;
  /**
   * Session being negotiated, set by the handshaker through setHandshakeSession and cleared when
   * the handshake completes; a fatal alert invalidates it along with the main session.
   */
  private volatile SessionImpl handshakeSession;
  private SessionId sessionKeys;
  private boolean finished;
  /**
   * Copies of the handshake randoms and master secret, stored by the setters below; every close
   * and fatal path sets them back to null.
   */
  private byte[] clientRandom;
  private byte[] serverRandom;
  private byte[] masterSecret;
  final static byte MODE_NONE = 0;
  /**
   * Alert level bytes written as the first byte of an alert record; warning and fatal match the
   * TLS alert level codes 1 and 2.
   */
  final static byte MODE_WARNING = 1;
  final static byte MODE_FATAL = 2;
  /**
   * Set once a ChangeCipherSpec has installed the new read cipher, handed to the handshaker with
   * the next handshake record and then cleared; application data that arrives while it is set is
   * rejected.
   */
  private boolean changeCipherReceived;
  private boolean closeNotifyReceived;
  /**
   * First fatal error. Once it is set, later fatalAlert calls rethrow their own cause instead of
   * sending another alert and repeating the teardown.
   */
  private SSLException fatalException;
  /**
   * Client-auth mode: 0 none, 1 wanted, 2 needed. It is passed to ServerHandshaker when one is
   * built or has not yet started.
   */
  private byte needClientAuth;
  private boolean enableSessionCreation = true;
  InputRecord inputRecord;
  EngineOutputRecord outputRecord;
  private AccessControlContext accessControlContext;
  private CipherSuiteList enabledCipherSuites;
  private String endpointIdAlgorithm = null;
  private AlgorithmConstraints algorithmConstraints = null;
  /**
   * Becomes true through setUseClientMode; an initial handshake from start refuses to begin
   * without it.
   */
  private boolean useClientModeSet = false;
  private boolean serverMode;
  private ProtocolList enabledProtocols;
  /**
   * Version offered at the start. setProtocolVersion later replaces it and also changes the record
   * version of outgoing records.
   */
  private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT_MIN;
  private CipherBox readCipher;
  private CipherBox writeCipher;
  private KeyState readKeyState;
  private KeyState writeKeyState;
  private Object wrapLock;
  private Object unwrapLock;
  Object flushLock;
  private static final Debug debug;
  /**
   * True after a new write cipher is installed and until application bytes are wrapped under it;
   * canSkipCheck reads it.
   */
  private boolean noDataSent = true;
  private static final String[] strings;

  SSLEngineImpl(SslContextImpl context)
  {
    super();
    this.init(context);
  }

  SSLEngineImpl(SslContextImpl context, String peerHost, int peerPort)
  {
    super(peerHost, peerPort);
    this.init(context);
  }

  /**
   * Leaves the engine in STATE_START and server mode, with the null session, null key states and
   * ciphers, fresh locks and new input and output records. The output record starts with content
   * type 23 (TLS application data), and the caller's access control context is captured here for
   * getAccessControlContext.
   */
  private void init(SslContextImpl context) {
    if (debug != null && Debug.isOn(strings[2]))
      System.out.println(strings[40]);
    this.config = context;
    this.session = SessionImpl.NULL_SESSION;
    this.handshakeSession = null;
    this.serverMode = true;
    this.state = STATE_START;
    this.readKeyState = KeyState.NULL;
    this.readCipher = CipherBox.NULL;
    this.writeKeyState = KeyState.NULL;
    this.writeCipher = CipherBox.NULL;
    this.enabledCipherSuites = CipherSuiteList.getDefault();
    this.enabledProtocols = new ProtocolList(this.config.enabledSuites);
    this.wrapLock = new Object();
    this.unwrapLock = new Object();
    this.flushLock = new Object();
    this.accessControlContext = AccessController.getContext();
    this.outputRecord = new EngineOutputRecord((byte)23, this);
    this.inputRecord = new InputRecord(this);
    this.inputRecord.initialize();
    this.writeState = new HandshakeQueue();
  }

  /**
   * Builds a handshaker only from start or data. Start moves to handshake and data moves to
   * renegotiate, and the initial and renegotiating flags passed to the constructor reflect that
   * move. In handshake or renegotiate the existing handshaker is kept, and from error or closed
   * the method throws. A new handshaker takes the current cipher suite list and session-creation
   * flag.
   */
  private void createHandshaker()
  {
    // The case labels are the raw values of STATE_DATA (2), STATE_START (0), STATE_HANDSHAKE (1)
    // and STATE_RENEGOTIATE (3).
    switch (this.state) {
    case 2:
    case 0:
      if (this.state == STATE_START)
        this.state = STATE_HANDSHAKE;
      else {
        this.state = STATE_RENEGOTIATE;
      }
      boolean renegotiating = false;
      if (this.state == STATE_RENEGOTIATE) {
        renegotiating = true;
        if (debug != null && Debug.isOn(strings[2])) {
          System.out.println(threadName() + strings[0]);
        }
      }
      if (this.serverMode)
        this.handshaker = new ServerHandshaker(this, this.config, this.enabledProtocols, this.needClientAuth, this.protocolVersion, this.state == STATE_HANDSHAKE, renegotiating);
      else {
        this.handshaker = new ClientHandshaker(this, this.config, this.enabledProtocols, this.protocolVersion, this.state == STATE_HANDSHAKE, renegotiating);
      }

      this.handshaker.setEnabledCipherSuites(this.enabledCipherSuites);
      this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
      break;
    case 1:
    case 3:
      break;
    default:
      throw new IllegalStateException(strings[1]);
    }
  }

  /**
   * A status the caller already holds wins. Otherwise queued outbound data means NEED_WRAP, a live
   * handshaker means NEED_TASK when it holds a delegated task and NEED_UNWRAP when it does not,
   * and a closed engine whose inbound side is still open means NEED_UNWRAP. Example: after
   * closeOutbound from data, once the close alert has been wrapped and no handshaker remains,
   * state is closed and inbound is open, so the result is NEED_UNWRAP.
   */
  private SSLEngineResult.HandshakeStatus computeHandshakeStatus(SSLEngineResult.HandshakeStatus hss)
  {
    if (hss != null) {
      return hss;
    }
    synchronized (this)
    {
      if (this.writeState.hasData()) {
        return SSLEngineResult.HandshakeStatus.NEED_WRAP;
      }

      if (this.handshaker != null) {
        if (this.handshaker.hasPendingTask())
          return SSLEngineResult.HandshakeStatus.NEED_TASK;
        return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
      }

      if ((this.state == STATE_CLOSED) && (!isInboundDone())) {
        return SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
      }
    }
    return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
  }

  /**
   * Rethrows, on the calling wrap or unwrap thread, whatever failure the handshaker's checkThrown
   * reports, before any new record is handled.
   */
  private synchronized void flushHandshaker() throws SSLException
  {
    if (this.handshaker != null)
      this.handshaker.checkThrown();
  }

  private synchronized int getState()
  {
    return this.state;
  }

  private synchronized void setState(int state) {
    this.state = state;
  }

  AccessControlContext getAccessControlContext() {
    return this.accessControlContext;
  }

  @Override
  public SSLEngineResult.HandshakeStatus getHandshakeStatus()
  {
    return computeHandshakeStatus(null);
  }

  /**
   * Runs when a ChangeCipherSpec arrives and is legal only during a handshake or renegotiation.
   * The old key state and cipher are disposed only after both new ones have been obtained from the
   * handshaker, and a GeneralSecurityException is rethrown wrapped in an SSLException.
   */
  private void installReadCipher()
    throws SSLException
  {
    if ((this.state != STATE_HANDSHAKE) && (this.state != STATE_RENEGOTIATE)) {
      throw new SSLProtocolException(strings[31]);
    }

    KeyState oldKeyState = this.readKeyState;
    CipherBox oldCipher = this.readCipher;
    try {
      this.readKeyState = this.handshaker.newReadKeyState();
      this.readCipher = this.handshaker.newReadCipher();
    } catch (GeneralSecurityException e) {
      SSLException se = new SSLException(strings[32]);
      se.initCause(e);
      throw se;
    }

    oldKeyState.dispose();
    oldCipher.dispose();
  }

  /**
   * Same swap as installReadCipher for the write side. It also resets noDataSent, so canSkipCheck
   * treats the new cipher as having carried no application data.
   */
  void installWriteCipher() throws SSLException
  {
    if ((this.state != STATE_HANDSHAKE) && (this.state != STATE_RENEGOTIATE)) {
      throw new SSLProtocolException(strings[31]);
    }

    KeyState oldKeyState = this.writeKeyState;
    CipherBox oldCipher = this.writeCipher;
    try {
      this.writeKeyState = this.handshaker.newWriteKeyState();
      this.writeCipher = this.handshaker.newWriteCipher();
    } catch (GeneralSecurityException e) {
      SSLException se = new SSLException(strings[32]);
      se.initCause(e);
      throw se;
    }

    oldKeyState.dispose();
    oldCipher.dispose();

    this.noDataSent = true;
  }

  /**
   * Keeps the stored version and the output record's header version in step.
   */
  synchronized void setProtocolVersion(ProtocolVersion protocolVersion)
  {
    this.protocolVersion = protocolVersion;
    this.outputRecord.setRecordVersion(protocolVersion);
  }

  /**
   * Ensures an active handshaker exists. From start it requires client mode to have been chosen,
   * from data it begins renegotiation, in renegotiate it returns at once, and from error or closed
   * it throws SSLException. A handshaker that has not started is activated, and it is passed the
   * current version when renegotiating.
   */
  private synchronized void performHandshake() throws IOException
  {
    // Case labels are raw state values: 0 start, 2 data, 3 renegotiate, 1 handshake.
    switch (this.state) {
    case 0:
      if (!this.useClientModeSet) {
        throw new IllegalStateException(strings[30]);
      }

      createHandshaker();
      break;
    case 2:
      createHandshaker();
      break;
    case 3:
      return;
    case 1:
      break;
    default:
      throw new SSLException(strings[29]);
    }

    if (!this.handshaker.isStarted()) {
      if (this.state == STATE_RENEGOTIATE)
        this.handshaker.activate(this.protocolVersion);
      else {
        this.handshaker.activate(null);
      }
      // A client sends first, so it is always kickstarted. A server is kickstarted only when
      // renegotiating, after which its handshake hash is reset; on its first handshake it only
      // processes inbound records.
      if ((this.handshaker instanceof ClientHandshaker)) {
        this.handshaker.kickstart();
      } else if (this.state != STATE_HANDSHAKE)
      {
        this.handshaker.kickstart();
        this.handshaker.handshakeHash.reset();
      }
    }
  }

  @Override
  public void beginHandshake()
    throws SSLException
  {
    // Any failure becomes fatal alert 40 (TLS handshake_failure), which tears the engine down and
    // always throws. A RuntimeException such as the missing-client-mode IllegalStateException is
    // rethrown as itself.
    try
    {
      performHandshake();
    }
    catch (Exception e) {
      fatalAlert((byte)40, strings[43], e);
    }
  }

  @Override
  public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int len)
    throws SSLException
  {
    SSLEngineResult result = null;
    // The AppBuffer pairs the source with the destination slice for this one call and is released
    // in finally whatever the outcome.
    AppBuffer appBuffer = new AppBuffer(src, dsts, offset, len);
    try {
      synchronized (this.unwrapLock) {
        return doUnwrap(appBuffer);
      }
    }
    catch (Exception e) {
      // Any exception becomes fatal alert 80 (TLS internal_error). fatalAlert always ends by
      // throwing, so control does not reach the final return.
      fatalAlert((byte)80, strings[22], e);
    }
    finally
    {
      appBuffer.release();
    }

    return result;
  }

  /**
   * Steps in order: rethrow stored handshaker errors, report CLOSED once inbound is done, drive a
   * start or initial handshake and stop with NEED_WRAP if the handshaker has output to send, and
   * stop with NEED_TASK while a task is pending. Only after that is the next record size-checked,
   * and it is processed only when it is fully present.
   */
  private SSLEngineResult doUnwrap(AppBuffer appIn)
    throws IOException
  {
    SSLEngineResult.Status status = null;
    SSLEngineResult.HandshakeStatus hstat = null;

    flushHandshaker();

    if (isInboundDone()) {
      return new SSLEngineResult(SSLEngineResult.Status.CLOSED,
        computeHandshakeStatus(null), 0, 0);
    }

    synchronized (this) {
      if ((this.state == STATE_HANDSHAKE) || (this.state == STATE_START))
      {
        performHandshake();
        hstat = computeHandshakeStatus(null);
        if (hstat == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
          return new SSLEngineResult(SSLEngineResult.Status.OK, hstat, 0, 0);
        }
      }
    }

    if (hstat == null) {
      hstat = computeHandshakeStatus(null);
    }
    if (hstat == SSLEngineResult.HandshakeStatus.NEED_TASK) {
      return new SSLEngineResult(SSLEngineResult.Status.OK, hstat, 0, 0);
    }

    // packetLength inspects the record header in the source; a result of -1 falls through every
    // check below and ends in BUFFER_UNDERFLOW.
    int packetLen = this.inputRecord.packetLength(appIn.netBuffer);

    // A record larger than the session's packet buffer size grows the session's buffer sizes so
    // the caller can resize. A record over 33305 bytes is instead rejected as a protocol error.
    if (packetLen > this.session.getPacketBufferSize()) {
      if (packetLen > 33305)
      {
        throw new SSLProtocolException(strings[50] + packetLen);
      }

      this.session.expandBufferSizes();
    }

    // 5 is the TLS record header length, so packetLen - 5 is the body. Example: a 1029-byte record
    // needs 1024 bytes of application space, and if there is less the caller gets BUFFER_OVERFLOW
    // with nothing consumed.
    if (packetLen - 5 > appIn.appRemaining())
      return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, hstat, 0, 0);
    if ((packetLen != -1) && (appIn.netBuffer.remaining() >= packetLen))
    {
      try {
        hstat = processInboundRecord(appIn);
      } catch (SSLException se) {
        throw se;
      } catch (IOException e) {
        SSLException ssle = new SSLException(strings[49]);
        ssle.initCause(e);
        throw ssle;
      }
       // CLOSED when this record closed inbound, for example a close_notify; the byte counts come
       // from what appIn consumed and produced.
       status = isInboundDone() ? SSLEngineResult.Status.CLOSED : SSLEngineResult.Status.OK;

      hstat = computeHandshakeStatus(hstat);
      return new SSLEngineResult(status, hstat, appIn.netBytes(), appIn.appBytes());
    }
    return new SSLEngineResult(SSLEngineResult.Status.BUFFER_UNDERFLOW, hstat, 0, 0);
  }

  /**
   * Reads, decrypts and MAC-checks one record, then handles it by TLS content type under the
   * engine monitor. It returns FINISHED or NEED_TASK from handshake processing, and null
   * otherwise, which leaves doUnwrap to compute the status.
   */
  private SSLEngineResult.HandshakeStatus processInboundRecord(AppBuffer appIn)
    throws IOException
  {
    SSLEngineResult.HandshakeStatus hstat = null;
    ByteBuffer buffer = null;
    ByteBuffer decrypted = null;

    // 4 is STATE_ERROR; a record arriving in that state is left unread and null is returned.
    if (getState() == 4)
      return hstat;
    try
    {
      buffer = this.inputRecord.readRecord(appIn.netBuffer);
    }
    catch (IOException ioe) {
      // Alert 10 is TLS unexpected_message. fatalWithCause always throws, so a null buffer is
      // never decrypted.
      fatalWithCause((byte)10, ioe);
    }

    try
    {
      decrypted = this.inputRecord.decrypt(this.readKeyState, buffer);
    }
    catch (BadPaddingException bpe)
    {
      // On a padding failure the rewound record still goes through checkMac before the engine
      // fails. A handshake record fails with alert 40 and any other record with 20 (TLS
      // bad_record_mac), the same outcome as a failed MAC below.
      buffer.rewind();
      this.inputRecord.checkMac(this.readCipher, buffer);

      byte alertType = this.inputRecord.getContentType() == 22 ? (byte)40 : (byte)20;

      fatalAlert(alertType, strings[17], bpe);
    }

    if (!(this.inputRecord.checkMac(this.readCipher, decrypted))) {
      if (this.inputRecord.getContentType() == 22) {
        fatalWithMessage((byte)40, strings[21]);
      }
      else
      {
        fatalWithMessage((byte)20, strings[18]);
      }
    }

    synchronized (this) {
      // Content types follow TLS: 21 alert, 20 change_cipher_spec, 22 handshake, 23 application
      // data.
      switch (this.inputRecord.getContentType())
      {
      case 21:
        processAlert();
        break;
      case 20:
        // A ChangeCipherSpec is accepted only during a handshake and only as the single byte 1.
        // The available check runs first, so read happens only for a one-byte body; anything else
        // fails with unexpected_message, and the current state is added to the message.
        if (((this.state != STATE_HANDSHAKE) && (this.state != STATE_RENEGOTIATE)) || (this.inputRecord.available() != 1) || (this.inputRecord.read() != 1)) {
          fatalWithMessage((byte)10, strings[15] + this.state);
        }
        installReadCipher();
        this.changeCipherReceived = true;
        break;
      case 22:
        // A handshake record that arrives in data state starts renegotiation here, because
        // createHandshaker moves data to renegotiate; the peer can therefore start a new
        // handshake.
        createHandshaker();
        if (!this.handshaker.isStarted()) {
          if (this.state == STATE_RENEGOTIATE)
            this.handshaker.activate(this.protocolVersion);
          else {
            this.handshaker.activate(null);
          }
        }

        this.handshaker.processRecord(this.inputRecord, this.changeCipherReceived);

        this.changeCipherReceived = false;

        // An invalidated handshaker is dropped, and a renegotiation that ends this way returns to
        // data with the current session unchanged.
        if (this.handshaker.invalidated)
        {
          this.handshaker = null;
          if (this.state == STATE_RENEGOTIATE)
            this.state = STATE_DATA;
        }
        else
        {
          // On completion the new session replaces the old one and its keys are cached. FINISHED
          // is reported only if nothing is left to wrap; otherwise the status falls through to
          // NEED_WRAP in computeHandshakeStatus.
          if (this.handshaker.isDone()) {
            this.session = this.handshaker.getSession();
            this.handshakeSession = null;
            if (!this.writeState.hasData())
              hstat = SSLEngineResult.HandshakeStatus.FINISHED;
            this.sessionKeys = this.session.getSessionKeys();

            this.handshaker = null;
            this.state = STATE_DATA;
          }
          else if (this.handshaker.hasPendingTask()) {
            hstat = SSLEngineResult.HandshakeStatus.NEED_TASK;
          }

        }

        break;
      case 23:
        // Application data is accepted in data, renegotiate and closed states, closed included so
        // that inbound data can still arrive after closeOutbound. It is refused between a
        // ChangeCipherSpec and the next handshake record.
        if ((this.state != STATE_DATA) && (this.state != STATE_RENEGOTIATE) && (this.state != STATE_CLOSED)) {
          throw new SSLProtocolException(strings[20] + this.state);
        }

        if (this.changeCipherReceived) {
          throw new SSLProtocolException(strings[16]);
        }

        // Data arriving after inbound is done is dropped; otherwise a slice of the decrypted body
        // is handed to putAppData.
        if (!(this.inboundDone))
          appIn.putAppData(decrypted.slice());
        break;
      // Unknown content types are only logged, and the record is otherwise ignored.
      default:
        if (debug != null && Debug.isOn(strings[2])) {
          System.out.println(threadName() + strings[19] + this.inputRecord.getContentType());
        }

      }

      if ((this.state < STATE_ERROR) && (!(isInboundDone())) && (hstat == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) && (checkRenegotiation(this.readCipher, this.inputRecord.getContentType())))
      {
        hstat = computeHandshakeStatus(null);
      }
    }
    return hstat;
  }

  @Override
  public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int len, ByteBuffer dst)
    throws SSLException
  {
    SSLEngineResult result = null;
    // The same AppBuffer wrapper as in unwrap, but with application buffers as the source and dst
    // as the network output.
    AppBuffer appBuffer = new AppBuffer(srcs, offset, len, dst);

    int remainingCapacity = dst.remaining();
    EngineOutputRecord eor = this.outputRecord;
    int goal = 16921;
    // A destination with fewer than 16921 bytes free gets BUFFER_OVERFLOW with nothing consumed,
    // however little source data is offered.
    if (remainingCapacity < goal) {
      return new SSLEngineResult(SSLEngineResult.Status.BUFFER_OVERFLOW, computeHandshakeStatus(null), 0, 0);
    }
    try
    {
      synchronized (this.wrapLock) {
        return doWrap(appBuffer);
      }
    }
    catch (Exception e) {
      // The AppBuffer is reset before the fatal alert is raised, and alert 80 then always throws.
      appBuffer.reset();
      fatalAlert((byte)80, strings[22], e);
    }
    finally
    {
      appBuffer.release();
    }

    return result;
  }

  /**
   * Mirrors doUnwrap. It returns CLOSED once the outbound queue is drained and returns NEED_UNWRAP
   * with no bytes during the initial handshake when the handshaker is waiting on the peer. It
   * stops with NEED_TASK while a task is pending; otherwise it writes records under flushLock and
   * wraps a plain IOException in an SSLException.
   */
  private SSLEngineResult doWrap(AppBuffer appBuffer)
    throws IOException
  {
    SSLEngineResult.Status status = null;
    SSLEngineResult.HandshakeStatus hstat = null;

    flushHandshaker();

    if (this.writeState.isDrained()) {
      return new SSLEngineResult(SSLEngineResult.Status.CLOSED,
        computeHandshakeStatus(null), 0, 0);
    }
    synchronized (this) {
      if ((this.state == STATE_HANDSHAKE) || (this.state == STATE_START))
      {
        performHandshake();
        hstat = computeHandshakeStatus(null);
        if (hstat == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
          return new SSLEngineResult(SSLEngineResult.Status.OK, hstat, 0, 0);
        }
      }
    }

    if (hstat == null) {
      hstat = computeHandshakeStatus(null);
    }
    if (hstat == SSLEngineResult.HandshakeStatus.NEED_TASK) {
      return new SSLEngineResult(SSLEngineResult.Status.OK, hstat, 0, 0);
    }
    try
    {
      synchronized (this.flushLock) {
        hstat = writeRecords(this.outputRecord, appBuffer);
      }
    } catch (SSLException se) {
      throw se;
    } catch (IOException e) {
      SSLException ssle = new SSLException(strings[42]);
      ssle.initCause(e);
      throw ssle;
    }

    status = isOutboundDone() ? SSLEngineResult.Status.CLOSED : SSLEngineResult.Status.OK;

    hstat = computeHandshakeStatus(hstat);
    // For wrap the bytes consumed are application bytes and the bytes produced are network bytes,
    // the reverse of doUnwrap.
    return new SSLEngineResult(status, hstat, appBuffer.appBytes(), appBuffer.netBytes());
  }

  /**
   * The queue writes pending handshake records and application data through the current write
   * cipher and key state. When nothing is handshaking, a write sequence number near overflow can
   * start renegotiation here, and noDataSent is cleared once application bytes go out.
   */
  private SSLEngineResult.HandshakeStatus writeRecords(EngineOutputRecord eor, AppBuffer appBuffer)
    throws IOException
  {
    SSLEngineResult.HandshakeStatus hstat = this.writeState.process(eor, appBuffer, this.writeCipher, this.writeKeyState);

    if ((this.state < STATE_ERROR) && (!(isOutboundDone())) && (hstat == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) && (checkRenegotiation(this.writeCipher, eor.getContentType())))
    {
      hstat = computeHandshakeStatus(null);
    }

    if ((this.noDataSent) && (appBuffer.appBytes() > 0)) {
      this.noDataSent = false;
    }

    return hstat;
  }

  /**
   * True only for TLS 1.0 or older with a block-mode key state, after application data has been
   * sent under the current write cipher, and with record splitting enabled in RecordLayer.
   */
  boolean canSkipCheck(KeyState keyState, ProtocolVersion protVer) { return (protVer.code <= ProtocolVersion.TLS_V1.code) && (keyState.isBlockMode()) && (!this.noDataSent) && (RecordLayer.splitEnabled); }

  /**
   * Hands a filled record r to the queue with the current write cipher, then checks the write
   * sequence number unless the engine is in error or closed or outbound is drained.
   */
  void flushOutput(EngineOutputRecord r)
    throws IOException
  {
    this.writeState.handshake(r, this.writeCipher, this.writeKeyState);

    if ((this.state < STATE_ERROR) && (!(isOutboundDone())))
      checkRenegotiation(this.writeCipher, r.getContentType());
  }

  /**
   * Acts only once a real cipher is in place and before error or closed. Sequence overflow is
   * fatal with alert 40, while near-overflow on a record that is not a handshake record begins a
   * new handshake; it returns true when either action was taken.
   */
  private boolean checkRenegotiation(CipherBox cipher, byte contentType)
    throws IOException
  {
    if ((this.state < STATE_ERROR) && (cipher != CipherBox.NULL)) {
      if (cipher.sequenceOverflow()) {
        if (debug != null && Debug.isOn(strings[2])) {
          System.out.println(threadName() + strings[26] + strings[27]);
        }

        fatalWithMessage((byte)40, strings[25]);
        return true;
      }

      if ((contentType != 22) && (cipher.sequenceNearOverflow()))
      {
        if (debug != null && Debug.isOn(strings[2])) {
          System.out.println(threadName() + strings[23] + strings[24]);
        }

        beginHandshake();
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Returns at once when the outbound queue is already drained. From start nothing is sent, but
   * both the queue and inbound are closed; in error or closed no alert is sent; otherwise a
   * warning close_notify (description 0) is queued before the queue closes. The write keys and all
   * cached secrets are then dropped and the state becomes closed.
   */
  private void closeOutboundImpl() {
    if (debug != null && Debug.isOn(strings[2]))
      System.out.println(threadName() + strings[41]);
    if (this.writeState.isDrained()) {
      return;
    }
    switch (this.state)
    {
    case 0:
      this.writeState.close();
      this.inboundDone = true;
      break;
    case 4:
    case 6:
      break;
    default:
      sendWarningAlert((byte)0);
      this.writeState.close();
    }
    this.writeKeyState.dispose();
    this.writeCipher.dispose();
    this.sessionKeys = null;
    this.finished = false;
    this.clientRandom = null;
    this.serverRandom = null;
    this.masterSecret = null;

    this.state = STATE_CLOSED;
  }

  @Override
  public synchronized void closeOutbound()
  {
    if (debug != null && Debug.isOn(strings[2]))
      System.out.println(threadName() + strings[3]);
    closeOutboundImpl();
  }

  @Override
  public boolean isOutboundDone()
  {
    return this.writeState.isDrained();
  }

  /**
   * Closing inbound closes outbound first, then disposes the read keys and secrets. inboundDone
   * makes repeat calls no-ops.
   */
  private void closeInboundImpl()
  {
    if (debug != null && Debug.isOn(strings[2])) {
      System.out.println(threadName() + strings[28]);
    }
    if (this.inboundDone) {
      return;
    }
    closeOutboundImpl();
    this.inboundDone = true;

    this.readKeyState.dispose();
    this.readCipher.dispose();
    this.sessionKeys = null;
    this.finished = false;
    this.clientRandom = null;
    this.serverRandom = null;
    this.masterSecret = null;

    this.state = STATE_CLOSED;
  }

  @Override
  public synchronized void closeInbound()
    throws SSLException
  {
    if (debug != null && Debug.isOn(strings[2])) {
      System.out.println(threadName() + strings[44]);
    }
    // Closing inbound after the start without the peer's close notice may hide a cut-off stream.
    if (this.state != STATE_START && !this.closeNotifyReceived) {
      // closeNotifyReceived is set before the fatal call so that a repeated closeInbound skips
      // this check. fatalWithMessage always throws, so closeInboundImpl below runs only when the
      // check passes.
      this.closeNotifyReceived = true;
      fatalWithMessage((byte)80, null);
    }
    closeInboundImpl();
  }

  @Override
  public synchronized boolean isInboundDone()
  {
    return this.inboundDone;
  }

  @Override
  public synchronized SSLSession getSession() {
    return this.session;
  }

  @Override
  public synchronized SSLSession getHandshakeSession()
  {
    return this.handshakeSession;
  }

  synchronized void setHandshakeSession(SessionImpl session)
  {
    this.handshakeSession = session;
  }

  /**
   * Returns null when no handshake is running; otherwise the handshaker decides which task, if
   * any, to hand out.
   */
  @Override
  public synchronized Runnable getDelegatedTask()
  {
    if (this.handshaker != null) {
      return this.handshaker.getTask();
    }
    return null;
  }

  void sendWarningAlert(byte alertDescription)
  {
    sendAlert(MODE_WARNING, alertDescription);
  }

  synchronized void fatalWithMessage(byte alertDescription, String message)
    throws SSLException
  {
    fatalAlert(alertDescription, message, null);
  }

  synchronized void fatalWithCause(byte alertDescription, Throwable cause)
    throws SSLException
  {
    fatalAlert(alertDescription, null, cause);
  }

  /**
   * Always ends by throwing. A missing message gets a default text and a missing cause becomes an
   * SSLException built from the alert. If a fatal error was already recorded, the new cause is
   * rethrown directly, with runtime and SSL exceptions as themselves and other exceptions wrapped,
   * and no second alert or teardown takes place.
   */
  synchronized void fatalAlert(byte alertDescription, String message, Throwable cause)
    throws SSLException
  {
    if (message == null) {
      message = strings[38];
    }

    if (cause == null) {
      cause = Alert.createSSLException(alertDescription, cause, message);
    }

    if (fatalException != null) {
      if (debug != null && Debug.isOn(strings[2])) {
        System.out.println(threadName() + strings[37] + cause.toString());
      }

      if ((cause instanceof RuntimeException))
        throw ((RuntimeException)cause);
      if ((cause instanceof SSLException))
        throw ((SSLException)cause);
      if ((cause instanceof Exception)) {
        SSLException se = new SSLException(strings[39]);
        se.initCause(cause);
        throw se;
      }
    }

    if (debug != null && Debug.isOn(strings[2])) {
      System.out.println(threadName() + strings[36] + alertDescription + strings[35] + message + "\n" + cause.toString());
    }

    // Teardown order: mark error and inbound done, invalidate the sessions, send the fatal alert
    // unless the engine was still in start, record the exception, close the queue, and then
    // dispose every key and secret and set the state to closed.
    int oldState = this.state;
    this.state = STATE_ERROR;
    this.inboundDone = true;

    this.session.invalidate();
    if (this.handshakeSession != null) {
      this.handshakeSession.invalidate();
    }
    if (oldState != 0) {
      sendAlert(MODE_FATAL, alertDescription);
    }
    // fatalException is always an SSLException: an SSLException cause is kept, and any other cause
    // is wrapped by Alert.createSSLException.
    if ((cause instanceof SSLException))
      this.fatalException = ((SSLException)cause);
    else
      this.fatalException = Alert.createSSLException(alertDescription, cause, message);
    this.writeState.close();

    this.state = STATE_CLOSED;
    this.readKeyState.dispose();
    this.readCipher.dispose();
    this.writeKeyState.dispose();
    this.writeCipher.dispose();
    this.sessionKeys = null;
    this.finished = false;
    this.clientRandom = null;
    this.serverRandom = null;
    this.masterSecret = null;

    // RuntimeExceptions propagate unchanged, so callers such as beginHandshake see them as
    // themselves rather than as the recorded SSLException.
    if ((cause instanceof RuntimeException)) {
      throw ((RuntimeException)cause);
    }
    throw this.fatalException;
  }

  private void processAlert()
    throws IOException
  {
    // An alert body is a level byte and then a description byte. A read result of -1 for the
    // description means the record was too short, which is fatal with alert 47 (TLS
    // illegal_parameter).
    byte level = (byte)this.inputRecord.read();
    byte description = (byte)this.inputRecord.read();

    if (description == -1) {
      fatalWithMessage((byte)47, strings[10]);
    }

    if ((debug != null) && ((Debug.isOn(strings[5])) || (Debug.isOn(strings[11]))))
    {
      synchronized (System.out) {
        System.out.print(threadName());
        System.out.print(strings[14] + this.protocolVersion + strings[7]);

        if (level == MODE_FATAL)
          System.out.print(strings[4]);
        else if (level == MODE_WARNING)
          System.out.print(strings[12]);
        else {
          // A level that is neither warning nor fatal is printed as an unsigned value through the
          // 0xFF mask.
          System.out.print(strings[13] + (0xFF & level) + strings[6]);
        }

        System.out.println(Alert.alertDescription(description));
      }
    }

    // A warning close_notify during the initial handshake is fatal with unexpected_message; in any
    // other state it records the peer's close and closes both directions. Other warnings go to the
    // running handshaker if there is one and are otherwise ignored.
    if (level == MODE_WARNING) {
      if (description == 0)
      {
        if (this.state == STATE_HANDSHAKE)
        {
          fatalWithMessage((byte)10, strings[9]);
        }
        else {
          this.closeNotifyReceived = true;
          closeInboundImpl();
        }
      }
      else {
        if (this.handshaker != null) {
          this.handshaker.handleAlert(description);
        }

      }

    }
    else
    {
      // Any level other than warning counts as fatal. The peer's alert is recorded as
      // fatalException if none exists yet, and an SSLException is thrown.
      String st = strings[8] + Alert.alertDescription(description);
      if (this.fatalException == null) {
        this.fatalException = Alert.createSSLException(description, st);
      }
      fatalWithMessage((byte)10, st);
    }
  }

  private void sendAlert(byte level, byte description)
  {
    // No alert is sent once the engine is closed, or during the initial handshake before the
    // handshaker is activated.
    if (this.state >= STATE_CLOSED) {
      return;
    }

    if ((this.state == STATE_HANDSHAKE) && ((this.handshaker == null) || (!(this.handshaker.isActivated()))))
    {
      return;
    }

    // Each alert gets its own record with content type 21 and the current version, holding the
    // level and description bytes. Queuing failures from flushOutput are only logged, so an I/O
    // error while sending an alert does not escape.
    EngineOutputRecord r = new EngineOutputRecord((byte)21, this);

    r.setRecordVersion(this.protocolVersion);

    boolean useDebug = debug != null && Debug.isOn(strings[2]);
    if (useDebug)
    {
      synchronized (System.out) {
        System.out.print(threadName());
        System.out.print(strings[45] + this.protocolVersion + strings[7]);

        if (level == MODE_FATAL)
          System.out.print(strings[4]);
        else if (level == MODE_WARNING)
          System.out.print(strings[12]);
        else {
          System.out.print(strings[48] + (0xFF & level) + strings[6]);
        }
        System.out.println(strings[47] + Alert.alertDescription(description));
      }
    }

    r.write(level);
    r.write(description);
    try
    {
      flushOutput(r);
    }
    catch (IOException e)
    {
      if (useDebug)
        System.out.println(threadName() + strings[46] + e);
    }
  }

  @Override
  public synchronized void setEnableSessionCreation(boolean flag)
  {
    this.enableSessionCreation = flag;
    // The new flag reaches the handshaker only before it starts; otherwise it takes effect when
    // the next handshaker is built.
    if ((this.handshaker != null) && (!(this.handshaker.isStarted())))
      this.handshaker.setEnableSessionCreation(this.enableSessionCreation);
  }

  @Override
  public synchronized boolean getEnableSessionCreation()
  {
    return this.enableSessionCreation;
  }

  @Override
  public synchronized void setNeedClientAuth(boolean flag)
  {
    // Need and want share one field, so setNeedClientAuth(false) also clears a previous want, and
    // setting need replaces want.
    this.needClientAuth = (flag ? (byte)2 : (byte)0);

    if ((this.handshaker != null) && ((this.handshaker instanceof ServerHandshaker)) && (!(this.handshaker.isStarted())))
    {
      ((ServerHandshaker)this.handshaker).setClientAuthMode(this.needClientAuth);
    }
  }

  @Override
  public synchronized boolean getNeedClientAuth()
  {
    return this.needClientAuth == 2;
  }

  @Override
  public synchronized void setWantClientAuth(boolean flag)
  {
    // setWantClientAuth(true) replaces a previous need with 1, and false clears both.
    this.needClientAuth = (flag ? (byte)1 : (byte)0);

    if ((this.handshaker != null) && ((this.handshaker instanceof ServerHandshaker)) && (!(this.handshaker.isStarted())))
    {
      ((ServerHandshaker)this.handshaker).setClientAuthMode(this.needClientAuth);
    }
  }

  @Override
  public synchronized boolean getWantClientAuth()
  {
    return this.needClientAuth == 1;
  }

  @Override
  public synchronized void setUseClientMode(boolean flag)
  {
    // In start, a change of side replaces a default protocol list with the default for the new
    // side, while a custom list is kept. In handshake the switch is allowed only before the
    // handshaker starts: state is reset to start and a handshaker of the new kind is built, which
    // moves state back to handshake. Any other state throws IllegalArgumentException.
    switch (this.state) {
    case 0:
      if ((this.serverMode != (!(flag))) && (ProtocolList.isDefault(this.enabledProtocols)))
      {
        this.enabledProtocols = ProtocolList.getDefault(flag ? false : true);
      }

      this.serverMode = (!(flag));
      this.useClientModeSet = true;
      break;
    case 1:
      assert this.handshaker != null;

      if (this.handshaker.isStarted())
      {
        if (debug != null && Debug.isOn(strings[2])) {
          System.out.println(threadName() + strings[33] + this.state);
        }

        throw new IllegalArgumentException(strings[34]);
      }

      if ((this.serverMode != (!(flag))) && (ProtocolList.isDefault(this.enabledProtocols)))
      {
        this.enabledProtocols = ProtocolList.getDefault(flag ? false : true);
      }

      this.serverMode = (!(flag));

      this.state = STATE_START;
      createHandshaker();
      break;
    default:
      if (debug != null && Debug.isOn(strings[2])) {
        System.out.println(threadName() + strings[33] + this.state);
      }

      throw new IllegalArgumentException(strings[34]);
    }
  }

  @Override
  public synchronized boolean getUseClientMode() {
    return !this.serverMode;
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    // The supported list is initialized before it is read.
    CipherSuiteList.initialize();
    return CipherSuiteList.getSupported().toStringArray();
  }

  @Override
  public synchronized void setEnabledCipherSuites(String[] suites)
  {
    this.enabledCipherSuites = new CipherSuiteList(suites);

    // As with the other setters, the handshaker sees the new suites only before it starts.
    if ((this.handshaker != null) && (!(this.handshaker.isStarted())))
      this.handshaker.setEnabledCipherSuites(this.enabledCipherSuites);
  }

  @Override
  public synchronized String[] getEnabledCipherSuites()
  {
    return this.enabledCipherSuites.toStringArray();
  }

  @Override
  public String[] getSupportedProtocols()
  {
    return ProtocolList.getSupported().toStringArray();
  }

  @Override
  public synchronized void setEnabledProtocols(String[] protocols)
  {
    this.enabledProtocols = new ProtocolList(protocols);

    if ((this.handshaker != null) && (!(this.handshaker.isStarted())))
      this.handshaker.setEnabledProtocols(this.enabledProtocols);
  }

  @Override
  public synchronized String[] getEnabledProtocols()
  {
    return this.enabledProtocols.toStringArray();
  }

  @Override
  public synchronized SSLParameters getSSLParameters() {
    // The endpoint identification algorithm and algorithm constraints are stored by this class and
    // laid over the base class parameters.
    SSLParameters params = super.getSSLParameters();

    params.setEndpointIdentificationAlgorithm(this.endpointIdAlgorithm);

    params.setAlgorithmConstraints(this.algorithmConstraints);

    return params;
  }

  @Override
  public synchronized void setSSLParameters(SSLParameters params)
  {
    super.setSSLParameters(params);

    this.endpointIdAlgorithm = params.getEndpointIdentificationAlgorithm();
    this.algorithmConstraints = params.getAlgorithmConstraints();

    // These two values reach the handshaker only before activation, a stricter condition than the
    // other setters, which check isStarted.
    if ((this.handshaker != null) && (!(this.handshaker.isActivated()))) {
      this.handshaker.setEndpointIdentificationAlgorithm(this.endpointIdAlgorithm);
      this.handshaker.setAlgorithmConstraints(this.algorithmConstraints);
    }
  }

  private static String threadName()
  {
    return Thread.currentThread().getName();
  }

  @Override
  public String toString()
  {
    // Text is the hex hash code, then the peer host or a fixed string when the host is unknown,
    // the port, and the current session's cipher suite.
    StringBuilder retval = new StringBuilder(80);
    retval.append(Integer.toHexString(hashCode()));
    retval.append("");
    retval.append(strings[52]);
    String host = getPeerHost();
    retval.append(host == null ? strings[54] : host);
    retval.append(strings[53]);
    retval.append(Integer.toString(getPeerPort()));
    retval.append(strings[51]);
    retval.append(getSession().getCipherSuite());
    retval.append("");
    return retval.toString();
  }

  /**
   * Keys of the completed session; null before completion and after any close or fatal path.
   */
  SessionId getCurrentKeys()
  {
    return this.sessionKeys;
  }

  boolean isFinished() {
    return this.finished;
  }
  void setFinished(boolean flag) { this.finished = flag; }

  byte[] getClientRandom()
  {
    return this.clientRandom;
  }
  byte[] getServerRandom() { return this.serverRandom; }

  /**
   * Each setter stores its own copy of the array, so later changes by the caller do not affect it;
   * the getters return the stored array itself.
   */
  void setClientRandom(byte[] buf) {
    this.clientRandom = new byte[buf.length];
    System.arraycopy(buf, 0, this.clientRandom, 0, buf.length);
  }

  void setServerRandom(byte[] buf) {
    this.serverRandom = new byte[buf.length];
    System.arraycopy(buf, 0, this.serverRandom, 0, buf.length);
  }

  byte[] getMasterSecret()
  {
    return this.masterSecret;
  }

  void setMasterSecret(byte[] buf) {
    this.masterSecret = new byte[buf.length];
    System.arraycopy(buf, 0, this.masterSecret, 0, buf.length);
  }

  // Single-character strings get their only char masked with 0xf before the main pass
  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0xf;
    }
    return chars;
  }

  // Unmasks each char with a repeating five-value key
  private static String xorToString(char[] chars)
  {
    // The key repeats every five positions. Example: index 7 uses key 12 because 7 % 5 is 2.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 40;
        break;
      case 1:
        key = 17;
        break;
      case 2:
        key = 12;
        break;
      case 3:
        key = 127;
        break;
      default:
        key = 15;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    // The result is interned, so equal table entries share one instance.
    return new String(chars).intern();
  }

  static
  {
    // The table is built once at class load; code throughout the class indexes it by position for
    // debug names and messages.
    String[] a = {
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
      xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars(""))
    };

    strings = a;

    // Every logging site first checks debug against null and then Debug.isOn for the relevant
    // option.
    debug = Debug.getInstance(strings[2]);
    // When the entry-11 option is on, one of two table strings is printed at class load, chosen by
    // RecordLayer.splitEnabled.
    if ((debug != null) && (Debug.isOn(strings[11]))) {
      System.out.println(RecordLayer.splitEnabled ? xorToString(toXorChars("")) : xorToString(toXorChars("")));
    }
  }
}
