/*
 * Keeps an in-memory list of device contacts (display name plus company) and reports each reload
 * to one listener. A content observer debounces provider changes on the main handler and then
 * starts a CursorLoader. The loaded cursor is parsed on a background HandlerThread after a further
 * delay, and the result is stored under the instance lock. If READ_CONTACTS is missing at
 * construction, a permission broadcast receiver registers the observer later, which also starts
 * the first load.
 */
package com.evvofen.writer.internal.view.wp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ContactsManager implements Loader.OnLoadCompleteListener<Cursor> {

  private static final String TAG = ContactsManager.class.getSimpleName();
  static final boolean DBG = false;

  /**
   * Debounce in milliseconds: a refresh runs this long after the latest change, so ten changes two
   * seconds apart give one reload.
   */
  private static final int CONTACTS_POST_DELAY_ONCHANGE = 5000;
  /**
   * Delay in milliseconds before a loaded cursor is parsed; a newer result arriving within it
   * replaces the pending one.
   */
  private static final int CONTACTS_POST_DELAY_ONLOAD = 5000;

  public interface ContactsManagerListener {

    void onLoadFinished(ArrayList<GingerContact> contactsList);
  }

  private static ContactsManager mInstance;
  private Context mContext;
  private ContactsManagerListener mContactsManagerListener;
  /**
   * Written on the background thread and read by getContactsListCopy, both under the instance
   * lock.
   */
  private ArrayList<GingerContact> mContactsList;
  private Handler mMainHandler;
  private Handler mOnLoadCompleteHandler;
  private long mLoadingStartTime;
  private long mLoadingTime;
  private ContactObserver mContactObserver;
  private boolean mContentObserverRegistered;
  private BroadcastReceiver mPermissionChangedReciever;

  /**
   * Returns the cached instance unless none exists or the context or listener differs by identity;
   * in that case a new instance replaces it in the static field.
   */
  public static ContactsManager getInstance(Context context,
      ContactsManagerListener contactsManagerListener) {
    if (mInstance == null || context != mInstance.mContext
        || mInstance.mContactsManagerListener != contactsManagerListener) {
      mInstance = new ContactsManager(context, contactsManagerListener);
    }
    return mInstance;
  }

  /**
   * Cancels pending debounced refreshes and drops the listener so no later result is delivered. It
   * then unregisters the observer and receiver and quits the background looper.
   */
  public void release() {
    mMainHandler.removeCallbacksAndMessages(null);
    mContactsManagerListener = null;
    unregisterFromContacts();
    unregisterToPermissionChanged();
    mOnLoadCompleteHandler.getLooper().quit();
  }

  private ContactsManager(Context context, ContactsManagerListener listener) {
    mContext = context;
    mContactsManagerListener = listener;
    mMainHandler = new Handler();
    HandlerThread onLoadCompleteThread = new HandlerThread(
        ContactsManager.class.getSimpleName() + "Thread");
    onLoadCompleteThread.start();
    mOnLoadCompleteHandler = new Handler(onLoadCompleteThread.getLooper());
    if (mContactObserver != null) {
      mContext.getContentResolver().unregisterContentObserver(mContactObserver);
    }
    mContactObserver = new ContactObserver();
    // No load can run without the permission, so setup waits for the permission broadcast instead
    // of observing.
    if (!Utils.checkForPermission(mContext, android.Manifest.permission.READ_CONTACTS)) { 
      registerToPermissionChanged();
    } else {
      registerContentObserver();  
    }

  }

  private void registerToPermissionChanged(){
    if(mPermissionChangedReciever  != null ){
      return;
    }
    mPermissionChangedReciever = new PermissionChangedReciever();
    BroadcastUtils.registerToOnPermissionChanged(mContext, mPermissionChangedReciever);
  }
  
  private void unregisterToPermissionChanged(){
    if(mPermissionChangedReciever  != null ){
      BroadcastUtils.unregisterGlobal(mContext, mPermissionChangedReciever);
      mPermissionChangedReciever = null;
    }
  }
  
  /**
   * Observes descendant URIs too, and loads at once so the list fills without waiting for a first
   * change.
   */
  private void registerContentObserver() {
    if (mContentObserverRegistered) {
      return;
    }
    mContext.getContentResolver()
        .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
    mContentObserverRegistered = true;
    refreshContactList();
  }

  /**
   * Records the start time read by getLoadingTime; the null projection loads all columns.
   */
  private void refreshContactList() {
    if (!Utils.checkForPermission(mContext, android.Manifest.permission.READ_CONTACTS)) {
      return;
    }
    mLoadingStartTime = System.currentTimeMillis();
    CursorLoader loader = new CursorLoader(mContext, ContactsContract.Contacts.CONTENT_URI,
        null, null, null, null);
    loader.registerListener(0, ContactsManager.this);
    loader.startLoading();
  }

  public void unregisterFromContacts() {
    if (!mContentObserverRegistered)    {
      return;
    }
    if (mContactObserver != null) {
      mContext.getContentResolver().unregisterContentObserver(mContactObserver);
    }
    mContentObserverRegistered = false;
  }

  /**
   * Returns null, never an empty list, when nothing is loaded. Otherwise it clones each contact;
   * if cloning throws, it returns those copied so far.
   */
  public ArrayList<GingerContact> getContactsListCopy() {
    synchronized (this) {
      if (mContactsList == null || mContactsList.size() == 0) {
        return null;
      } else {
        ArrayList<GingerContact> contactsList = new ArrayList<GingerContact>();
        try {
          for (GingerContact gingerContact : mContactsList) {
            contactsList.add(gingerContact.clone());
          }
        } catch (Exception exception) {
        }
        return contactsList;
      }
    }
  }

  /**
   * Milliseconds from refresh start to parse start, so it includes the post delay: a start at 1000
   * with the parse at 6300 gives 5300.
   */
  public long getLoadingTime() {
    return mLoadingTime;
  }
  
  @Override
  public void onLoadComplete(final Loader<Cursor> finalLoader, final Cursor finalCursor) {
    // The loader is used for one result only, so the listener is removed before handling it.
    if (finalLoader != null) {
      finalLoader.unregisterListener(ContactsManager.this);
    }

    Runnable loadCompleteRunnable = new Runnable() {
      @Override
      public void run() {
        onLoadCompleteImpl(finalLoader, finalCursor);
      }
    };
    // Clearing first means only the newest cursor within the delay gets parsed.
    mOnLoadCompleteHandler.removeCallbacksAndMessages(null);
    mOnLoadCompleteHandler.postDelayed(loadCompleteRunnable, CONTACTS_POST_DELAY_ONLOAD);
  }

  /**
   * Runs on the background thread. For each contact it queries the Data table for a row with that
   * contact ID and the organization MIME type. It keeps COMPANY from the first match, or an empty
   * string when there is none.
   */
  private void onLoadCompleteImpl(final Loader<Cursor> finalLoader, final Cursor finalCursor) {
    if (finalCursor == null || finalCursor.isClosed()) {
      return;
    }
    mLoadingTime = System.currentTimeMillis() - mLoadingStartTime;

    synchronized (finalCursor) {
      ArrayList<GingerContact> contactsList = null;
      try {
        contactsList = new ArrayList<GingerContact>(finalCursor.getCount());
        String IDname;
        String textName;
        String textOrganization;
        while (finalCursor.moveToNext()) {
          IDname = finalCursor.getString(finalCursor.getColumnIndex(ContactsContract.Contacts._ID));
          String[] IDent = new String[]{IDname, ContactsContract.CommonDataKinds.Organization
              .CONTENT_ITEM_TYPE};
          textName =
              finalCursor.getString(finalCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
          textOrganization = "";
          Cursor tempCursor = mContext.getContentResolver()
              .query(ContactsContract.Data.CONTENT_URI, null,
                  ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data
                      .MIMETYPE + " = ?", IDent, null);
          if (tempCursor.moveToFirst()) {
            textOrganization = tempCursor.getString(tempCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Organization
                    .COMPANY));
            String jobTitleOrganization = tempCursor.getString(tempCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Organization
                    .TITLE));
          }
          tempCursor.close();
          contactsList.add(new GingerContact(textName, null, null, textOrganization));
        }
      } catch (Exception exception) {
      }
      // If an exception stops the loop, the contacts built so far still replace the stored list,
      // since the list exists once allocated.
      if (contactsList != null) {
        synchronized (this) {
          mContactsList = contactsList;
        }
      }
      try {
        finalCursor.close();
      } catch (Exception exception) {
      }

      // Called on the background thread with a copy, which is null when no contacts were found.
      if (mContactsManagerListener != null) {
        mContactsManagerListener.onLoadFinished(getContactsListCopy());
      }
    }
  }


  /**
   * Describes the device user by account e-mail addresses only; name, phones and organization stay
   * null.
   */
  public GingerContact getUserContact() {
    ArrayList<String> emails = getDeviceEmailAccounts(mContext);
    return new GingerContact(null, emails, null, null);
  }

  /**
   * Keeps names of accounts of any type that match the platform e-mail pattern and also pass the
   * app's own content and format checks. getDeviceEmailGoogleAccounts does the same for Google
   * accounts only.
   */
  public static ArrayList<String> getDeviceEmailAccounts(Context context) {
    ArrayList<String> emails = new ArrayList<String>();
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccounts();
    for (Account account : accounts) {
      if (emailPattern.matcher(account.name).matches()) {
        String possibleEmail = account.name;
        if (Utils.hasContent(possibleEmail) && Utils.checkEmailFormat(possibleEmail)) {
          emails.add(possibleEmail);
        }
      }
    }
    return emails;
  }

  public static ArrayList<String> getDeviceEmailGoogleAccounts(Context context) {
    ArrayList<String> emails = new ArrayList<String>();
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccountsByType("com.google");
    for (Account account : accounts) {
      if (emailPattern.matcher(account.name).matches()) {
        String possibleEmail = account.name;
        if (Utils.hasContent(possibleEmail) && Utils.checkEmailFormat(possibleEmail)) {
          emails.add(possibleEmail);
        }
      }
    }
    return emails;
  }


  /**
   * A null handler leaves onChange on no particular thread; the refresh itself is posted to the
   * main handler.
   */
  private class ContactObserver extends ContentObserver {

    public ContactObserver() {
      super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      // Clearing first restarts the debounce; without permission the pending refresh is cancelled
      // and none is posted.
      mMainHandler.removeCallbacksAndMessages(null);
      if (!Utils.checkForPermission(mContext, android.Manifest.permission.READ_CONTACTS)) {
        return;
      } //test if the app has access to contacts
      mMainHandler.postDelayed(new Runnable() {
        public void run() {//We make sure the loading is performed with a delay
          refreshContactList();
        }
      }, CONTACTS_POST_DELAY_ONCHANGE);

    }
  }

  /**
   * Once the permission is granted, it stops listening and registers the observer, which starts
   * the first load; a broadcast while it is still missing changes nothing.
   */
  private class PermissionChangedReciever extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Utils.checkForPermission(mContext, android.Manifest.permission.READ_CONTACTS)) {
        unregisterToPermissionChanged();
        registerContentObserver();
      }
        
      
    }
    
  }
  
}
