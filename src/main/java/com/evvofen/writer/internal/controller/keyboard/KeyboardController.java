/*
 * Keeps one shared controller that an InputMethodService creates, feeds its input, window and
 * selection callbacks into, and later destroys. It holds the current EditorInfoEx, the last
 * selection offsets, the back-press handlers and a lazily built CachedInputConnection; input
 * starts, selection updates and text updates all invalidate that cache. A main-looper Handler
 * posts delayed idle broadcasts for the keyboard and for writing, and UsageTimeCounters time how
 * long the service and its window are in use. create() must run before getInstance(), and after
 * destroy() getInstance() throws until create() is called again.
 */
package com.evvofen.writer.internal.controller.keyboard;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.UsageTimeCounters;

public class KeyboardController {
  private static final String TAG = KeyboardController.class.getSimpleName();
  private static final boolean DBG = false;


  /**
   * Set by create() and cleared by destroy(); the idle runnables check it, so a callback that
   * fires after destroy() only resets its posting flag.
   */
  private static KeyboardController sInstance;

  /**
   * Milliseconds between hiding the window and the keyboard-idle broadcast and counter backup.
   */
  private static final long INACTIVITY_KEYBOARD_DELAY = 3000;
  /**
   * Milliseconds after the last selection update or window show before the writing-idle broadcast.
   */
  private static final long INACTIVITY_KEYBOARD_WRITING_DELAY = 3000;

  private InputMethodService iService;
  private final Handler iHandler;
  private final UsageTimeCounters iTimeCounters;
  private CachedInputConnection iCachedInputConnection;
  /**
   * Starts as EMPTY_INFO so getEditorInfo() never returns null before the first input start.
   */
  private EditorInfoEx iEditorInfoEx = EditorInfoEx.EMPTY_INFO;
  private final UpdateSelectionParams iUpdateSelectionParams = new UpdateSelectionParams();
  private final InputConnectionEvents iInputConnectionEvents = new InputConnectionEvents();
  private final EditingUtils iEditingUtils = new EditingUtils();
  private final InputLanguageParams iInputLanguageParams = new InputLanguageParams();
  private final KeyboardEventHandlers iKeyboardEventHandlers = new KeyboardEventHandlers();


  private boolean iIsInputStarted = false;
  private boolean iStartWriting = false;
  private boolean iWindowShown = false;
  private boolean iWindowUpdatedToFullscreen = false;
  private String iCurrentKeyboardLayoutName = "none";
  private String iLastKeyboardLayoutName = "none";
  private boolean iCorrectionWindowShown;

  /**
   * False while the window is shown; becomes true again only when the idle runnable actually runs.
   */
  private boolean iInactivityState = true;
  /**
   * Prevents double posting; it is cleared both when the runnable runs and when it is removed.
   */
  private boolean iPostingInactivityCallback;

  private boolean iWritingInactivityState = true;
  private boolean iPostingWritingInactivityCallback;

  /**
   * While this is zero, postWritingInactivityCallback does nothing, so writing-idle broadcasts are
   * sent only while a registration is outstanding.
   */
  private int iKeyboardWritingIdealRegisteredCount = 0;

  private final Runnable onKeyboardInactivityCallback = new Runnable() {
    @Override
    public void run() {
      if (isCreated()) {
        iInactivityState = true;
        BroadcastUtils.sendKeyboardIdle(iService);
        iTimeCounters.backup();
      }
      iPostingInactivityCallback = false;
    }
  };

  private final Runnable onKeyboardWritingInactivityCallback = new Runnable() {

    @Override
    public void run() {
      if (isCreated()) {
        iWritingInactivityState = true;
        BroadcastUtils.sendKeyboardWritingIdle(iService);
      }
      iPostingWritingInactivityCallback = false;
    }
  };

  /**
   * Handler() binds to the calling thread's Looper, so create() must run on a thread that has one.
   * The KEYBOARD_SERVICE counter runs until destroy() ends all counters.
   */
  private KeyboardController(InputMethodService aService) {
    iService = aService;
    iHandler = new Handler();
    iTimeCounters = new UsageTimeCounters(aService.getApplicationContext());
    iTimeCounters.startCounting("KEYBOARD_SERVICE");
  }

  /**
   * A second call while an instance exists keeps the first instance, even if a different service
   * is passed.
   */
  public static void create(InputMethodService aService) {
    if (sInstance == null) {
      sInstance = new KeyboardController(aService);
    }
  }

  public static KeyboardController getInstance() {
    if (sInstance == null) {
      throw new NullPointerException(
          "KeyboardController instance is null! Did you forget to call create()? or did you call destroy() without calling create()?");
    }
    return sInstance;
  }

  /**
   * Pending idle runnables are removed before the instance is dropped, so neither can broadcast
   * through the nulled service.
   */
  public void destroy() {
    removeInactivityCallback();
    removeWritingInactivityCallback();
    iTimeCounters.endAll();
    iService = null;
    sInstance = null;
  }

  /**
   * Each call wraps the live connection in a new CurrentInputConnection that shares one event
   * object. It returns null when the service has no connection and throws IllegalStateException
   * after destroy().
   */
  public InputConnection getCurrentInputConnection() {
    checkInstance();
    InputConnection inputConnection = iService.getCurrentInputConnection();
    if (inputConnection == null) {
      return null;
    }
    return new CurrentInputConnection(inputConnection, iInputConnectionEvents);
  }

  /**
   * The cached connection is reused until it is invalidated; then TextContextFactory pulls the
   * text again.
   */
  public CachedInputConnection getCachedInputConnection() {
    checkInstance();
    if (iCachedInputConnection == null || !iCachedInputConnection.isValid()) {
      iCachedInputConnection = createCachedInputConnection();
    }
    return iCachedInputConnection;
  }

  public EditorInfoEx getEditorInfo() {
    return iEditorInfoEx;
  }

  public UpdateSelectionParams getUpdateSelectionParams() {
    return iUpdateSelectionParams;
  }

  public InputConnectionEvents getInputConnectionEvents() {
    return iInputConnectionEvents;
  }

  public InputMethodService getService() {
    return iService;
  }

  /**
   * Both start callbacks share handleStartInput; only the view variant resets the text pull
   * amount.
   */
  public void onStartInput(EditorInfo aInfo, boolean aIsRestarting) {
    handleStartInput(aInfo, aIsRestarting, false);
  }

  public void onStartInputView(EditorInfo aInfo, boolean aIsRestarting) {
    handleStartInput(aInfo, aIsRestarting, true);
  }

  public void onFinishInputView(boolean finishingInput) {
    iIsInputStarted = false;
  }

  public void onFinishInput() {
    iIsInputStarted = false;
  }

  /**
   * Cancelling the pending keyboard-idle runnable means hiding and reshowing within 3 s sends no
   * idle broadcast. The writing timer starts here, so writing idle can fire even if the user never
   * types.
   */
  public void onWindowShown() {
    iWindowShown = true;

    iInactivityState = false;

    removeInactivityCallback();
    postWritingInactivityCallback();
    iTimeCounters.startCounting("KEYBOARD_WINDOW");
  }

  public void onWindowHidden() {
    iWindowShown = false;

    // Removing first means the following post always schedules a full 3 s delay; otherwise the
    // post would return early while an older runnable is still pending.
    removeInactivityCallback();
    postInactivityCallback();

    removeWritingInactivityCallback();

    // Back-press handlers do not survive a hide; owners must add them again after the window is
    // next shown.
    iKeyboardEventHandlers.clearAllHandlers();

    iTimeCounters.endCounting("KEYBOARD_WINDOW");
  }

  public void onUpdateSelection(int aOldSelStart, int aOldSelEnd,
                                int aNewSelStart, int aNewSelEnd,
                                int aCandidatesStart, int aCandidatesEnd) {
    // This must run before the text read below; otherwise the stale cached text would be used for
    // the correction.
    if (iCachedInputConnection != null) iCachedInputConnection.invalidate();
    // For the two email editors flagged by EditorInfoEx, the reported start is replaced by the
    // length of the text before the cursor, and the selection length is kept. For example, a
    // reported 10..14 with 8 characters before the cursor becomes 8..12.
    if (iEditorInfoEx.isInsideSamsungEmailEditor()
        || iEditorInfoEx.isInsideHTCEmailEditor()) {
      int selLen = aNewSelEnd - aNewSelStart;
      int textBeforeLen = getCachedInputConnection().getTextContext().getTextBefore().length();
      if (textBeforeLen != aNewSelStart) {
        aNewSelStart = textBeforeLen;
        aNewSelEnd = aNewSelStart + selLen;
      }
    }

    iUpdateSelectionParams.setParams(aOldSelStart, aOldSelEnd,
        aNewSelStart, aNewSelEnd,
        aCandidatesStart, aCandidatesEnd);
    iEditingUtils.onUpdateSelection();

    // Removing and then posting restarts a full 3 s writing-idle wait from every selection update.
    iWritingInactivityState = false;
    removeWritingInactivityCallback();
    postWritingInactivityCallback();
  }

  /**
   * onStartWriting is sent once per input session; handleStartInput clears the flag only when the
   * input is not a restart.
   */
  public void onTextUpdated() {
    if (iCachedInputConnection != null) iCachedInputConnection.invalidate();
    if (!iStartWriting) {
      iStartWriting = true;
      iInputConnectionEvents.sendOnStartWriting();
    }
  }

  private void handleStartInput(EditorInfo aEditorInfo, boolean aIsRestarting, boolean aIsStartInputView) {
    // The old info is captured before it is replaced so the two editors can be compared; the
    // comparison is skipped when there is no old info.
    EditorInfo oldEditorInfo = iEditorInfoEx.getInfo();
    iEditorInfoEx = new EditorInfoEx(aEditorInfo);
    iIsInputStarted = true;
    if (iCachedInputConnection != null) iCachedInputConnection.invalidate();
    // A restart in the same field keeps the writing flag and the current pull amount.
    if (!aIsRestarting) {
      iStartWriting = false;
      if (aIsStartInputView) TextContextFactory.setCharsPullToStartAmount();
      if (oldEditorInfo != null && !InputMethodUtils.isSameEditor(oldEditorInfo, aEditorInfo)) {
        onStartInputInNewEditor();
      }
    }
  }

  private void onStartInputInNewEditor() {}
  /**
   * TextContextFactory.create() calls getInstance(), so this works only while the controller
   * exists.
   */
  private CachedInputConnection createCachedInputConnection() {
    TextContext curContext = TextContextFactory.create();
    return new CachedInputConnection(curContext);
  }

  public static boolean isCreated() {
    return sInstance != null;
  }

  private Context getContext() {
    return iService;
  }

  private void checkInstance() {
    if (!isCreated()) {
      throw new IllegalStateException(
          "You are tring to work with KeyboardController that has null iService. " +
              "Please check that you call init() and release() was not called yet");
    }
  }

  public KeyboardEventHandlers getKeyboardEventHandlers() {
    return iKeyboardEventHandlers;
  }

  public EditingUtils getEditingUtils() {
    return iEditingUtils;
  }

  public boolean isCachedInputConnectionValid() {
    return iCachedInputConnection != null && iCachedInputConnection.isValid();
  }

  public boolean isInputStarted() {
    return iIsInputStarted;
  }

  public boolean isInputWindowShown() {
    return iWindowShown;
  }

  public boolean isWindowUpdatedToFullscreen() {
    return iWindowUpdatedToFullscreen;
  }

  public void setWindowUpdatedToFullscreen(boolean aWindowUpdatedToFullscreen) {
    iWindowUpdatedToFullscreen = aWindowUpdatedToFullscreen;
  }

  public InputLanguageParams getInputLanguageParams() {
    return iInputLanguageParams;
  }

  private void postInactivityCallback() {
    if (iPostingInactivityCallback) return;

    iPostingInactivityCallback = true;
    iHandler.postDelayed(onKeyboardInactivityCallback, INACTIVITY_KEYBOARD_DELAY);
  }

  /**
   * This is a no-op if a writing-idle runnable is already pending or if nobody has registered.
   */
  private void postWritingInactivityCallback() {
    if (iPostingWritingInactivityCallback) return;
    if (iKeyboardWritingIdealRegisteredCount == 0) return;

    iPostingWritingInactivityCallback = true;
    iHandler.postDelayed(onKeyboardWritingInactivityCallback, INACTIVITY_KEYBOARD_WRITING_DELAY);
  }

  private void removeInactivityCallback() {
    if (!iPostingInactivityCallback) return;

    iPostingInactivityCallback = false;
    iHandler.removeCallbacks(onKeyboardInactivityCallback);
  }

  private void removeWritingInactivityCallback() {
    if (!iPostingWritingInactivityCallback) return;

    iPostingWritingInactivityCallback = false;
    iHandler.removeCallbacks(onKeyboardWritingInactivityCallback);
  }

  /**
   * A null name or the current name is ignored, so the last name changes only on a real switch.
   * For example, "none" then "a" gives last "none"; "a" again changes nothing; "b" then gives last
   * "a".
   */
  public void setCurrentKeyboardLayoutName(String aCurrentKeyboardLayoutName) {
    if (aCurrentKeyboardLayoutName != null && !iCurrentKeyboardLayoutName.equals(aCurrentKeyboardLayoutName)) {
      iLastKeyboardLayoutName = iCurrentKeyboardLayoutName;
      iCurrentKeyboardLayoutName = aCurrentKeyboardLayoutName;
      Log.d(TAG, "CurrentKeyboardLayoutName: " + getCurrentKeyboardLayoutName());
      Log.d(TAG, "LastKeyboardLayoutName: " + getLastKeyboardLayoutName());
    }
  }

  public String getCurrentKeyboardLayoutName() {
    return iCurrentKeyboardLayoutName;
  }

  public String getLastKeyboardLayoutName() {
    return iLastKeyboardLayoutName;
  }

  public boolean isInactivityState() {
    return iInactivityState;
  }

  public boolean isWritingInactivityState() {
    return iWritingInactivityState;
  }

  public boolean isCorrectionWindowShown() {
    return iCorrectionWindowShown;
  }

  public void setCorrectionWindowShown(boolean aCorrectionWindowShown) {
    iCorrectionWindowShown = aCorrectionWindowShown;
  }

  /**
   * When no instance exists, the counter is read through a new UsageTimeCounters built on aContext
   * instead of the live one.
   */
  public static UsageTimeCounters.TimeCounter getKeyboardServiceUsageTime(Context aContext) {
    if (isCreated()) {
      return getInstance().iTimeCounters.getCounter("KEYBOARD_SERVICE");
    } else {
      UsageTimeCounters usageTimeCounters = new UsageTimeCounters(aContext);
      return usageTimeCounters.getCounter("KEYBOARD_SERVICE");
    }
  }

  public static UsageTimeCounters.TimeCounter getKeyboardWindowUsageTime(Context aContext) {
    if (isCreated()) {
      return getInstance().iTimeCounters.getCounter("KEYBOARD_WINDOW");
    } else {
      UsageTimeCounters usageTimeCounters = new UsageTimeCounters(aContext);
      return usageTimeCounters.getCounter("KEYBOARD_WINDOW");
    }
  }

  /**
   * Registrations and unregistrations must be paired; any positive count enables the writing-idle
   * timer.
   */
  public void keyboardWritingIdealRequestRegistered() {
    iKeyboardWritingIdealRegisteredCount++;
  }

  public void keyboardWritingIdealRequestUnregistered() {
    iKeyboardWritingIdealRegisteredCount--;
  }
}
