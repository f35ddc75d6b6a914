/*
 * Cocos2dx host activity that connects the game to in-app billing, a web view, the voice manager
 * and Google Play Games sign-in and achievements. The static mainAct holds the latest created
 * instance, and the static methods reach the activity through it. Sign-in is a small state
 * machine: connect records whether the attempt is a silent check. A SIGN_IN_REQUIRED failure on a
 * non-silent attempt opens the resolution screen under kRequestSignin. Its result returns through
 * onActivityResult to onSignInSucceed, which reconnects, and onConnected then marks the player
 * signed in. onStop disconnects, onStart reconnects when already signed in, and onDestroy ends the
 * process.
 */
package net.mivofen.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.io.File;

import net.mivofen.common.billing.OOAppBilling;
import net.mivofen.common.utils.LogUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;

public class OOMainActivity extends Cocos2dxActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = OOMainActivity.class.getSimpleName();
	/**
	 * Set in onCreate and never cleared.
	 */
	private static OOMainActivity mainAct;
	private static String mPurchaseJson = "";
	private static String mPurchaseSignature = "";
	private Cocos2dxGLSurfaceView glSurfaceView;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, and 10001 is
	 * the result code the achievements screen returns on sign-out.
	 */
	private static final int kRequestSignin = 100;
	private static final int kResultAchievement_SignOut = 10001;
	private static final int kRequestAchievement = 10004;
	private ProgressDialog pd = null;
	/**
	 * Static and rebuilt in every onCreate, so the static achievement methods use the client of
	 * the latest instance.
	 */
	private static GoogleApiClient google_api_client_ = null;
	/**
	 * True while the sign-in resolution screen is open; it keeps onConnectionFailed from launching
	 * a second one and keeps onPause from pausing voice.
	 */
	private boolean is_in_progress_ = false;
	private boolean is_signed_in_ = false;
	/**
	 * Set by connect; true means a silent check, in which SIGN_IN_REQUIRED does not open the
	 * sign-in screen.
	 */
	private boolean isSignInCheck = false;

	private static native void initCricket(Context context);

	public native void nativePurchasingResult(int result);
	public native void nativePurchasingRetryResult(int result);
	public native void nativeListingResult(String jsonResult);

	// -------------------------------------------------------------------------
	// implements function:Cocos2dxActivity
	// ~-----------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCricket(getApplicationContext());
		mainAct = this;
		OOAppManager.initOOAppManager();
		OOWebView.getInstance().initOOWebView();
		// Bound here and unbound in onDestroy.
		OOAppBilling.getInstance().bindService();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		google_api_client_ = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Games.API)
				.addScope(Games.SCOPE_GAMES).build();
		if(null != google_api_client_)
		{
			LogUtil.d(TAG, "api client created");
		}
		return;
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The view is kept so requestFocus and the back-key path of dispatchKeyEvent can reach it;
		// the config asks for 5-6-5 colour bits, no alpha, a 16-bit depth buffer and an 8-bit
		// stencil.
		this.glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// create a stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		glSurfaceView.requestFocus();

		return this.glSurfaceView;
	}

	public void requestFocus() {
		glSurfaceView.requestFocus();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, LogUtil.getMethodName());
		OOAppBilling.getInstance().unbindService();
		// Ends the whole process after unbinding, including the native engine and all static
		// fields, so the next launch starts from scratch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static OOMainActivity getActivity() {
		return mainAct;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, LogUtil.getMethodName());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.d(TAG, LogUtil.getMethodName());
		// Voice paused in onPause is resumed here only after a stop; a pause followed directly by
		// onResume does not resume it in this class.
		OOVoiceManager.getInstance().resume();
	}

	public int iap_canPayment() {
		return OOAppBilling.getInstance().getCanPayment();
	}

	public int isUntreatedTransaction() throws JSONException {
		return OOAppBilling.getInstance().getisUntreatedTransaction();
	}

	public void iap_requestPurchasing(String productId, int price, int iPlayerId, double priceUSD) {
		// The numeric player id is passed on to billing as its decimal string.
		String playerId = String.valueOf(iPlayerId);
		OOAppBilling.getInstance().requestPurchase(productId, price, playerId, priceUSD);
	}

	public void iap_requestDetail(String[] products) throws JSONException {
		OOAppBilling.getInstance().requestDetail(products);
	}
	
	public void iap_retryPurchase(){
	}
	
	public void clearTransaction() {
		OOAppBilling.getInstance().clearTransaction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == OOAppBilling.REQUEST_CODE) {
			OOAppBilling.getInstance().handleActivityResult(resultCode, data);
		} else if(requestCode == kRequestSignin){
			// The sign-in result is acted on only for RESULT_OK.
			if (resultCode == RESULT_OK) {
				onSignInSucceed(resultCode);
			}
			// Cleared whatever the result, so a later SIGN_IN_REQUIRED failure may open the screen
			// again.
			is_in_progress_ = false;
		}else if(requestCode == kRequestAchievement){
			// アチーブメントからのサインアウト.
			if(resultCode == kResultAchievement_SignOut){
				// Cleared before disconnecting, so onStart will not reconnect automatically after
				// a sign-out.
				is_signed_in_ = false;
				if ((google_api_client_ != null) && (google_api_client_.isConnected())) {
					google_api_client_.disconnect();
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.d(TAG, "onNewIntent");

		setIntent(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		int keyCode = event.getKeyCode();
		// Only key-down events are intercepted while the web view is shown: back walks the web
		// history, and with no history the key goes to the GL view instead of the activity's
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && OOWebView.isShow()) {
			WebView view = OOWebView.getInstance().getView();
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (view.canGoBack()) {
					view.goBack();
					ret = true;
				} else {
					ret = glSurfaceView.onKeyDown(keyCode, event);
				}
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);
		return ret;
	}
	
	//! アプリのサスペンド処理.
    @Override
    protected void onStop(){
		LogUtil.d(TAG, LogUtil.getMethodName());
		// Paired with onStart, which reconnects only if the player was signed in.
		if (google_api_client_ != null) {
			google_api_client_.disconnect();
		}
		super.onStop();
    }
    
    @Override
	protected void onStart(){
		super.onStart();
		LogUtil.d(TAG, LogUtil.getMethodName());
        try{
        	LogUtil.d(TAG, "connected onStart");
        	if(google_api_client_ != null){
            	// Reconnects only when the client is idle and the player was signed in;
            	// connect(true) makes it silent, so no sign-in screen pops up on return.
            	if((google_api_client_.isConnected() == false) && (google_api_client_.isConnecting() == false)){
    				if(isSigneIn() == true){//サイン済ならサイン
    					connect(true);
    				}
    			}
        	}
        }catch(Exception e){
        	LogUtil.d(e.getMessage());
        }
    }
        

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d(TAG, LogUtil.getMethodName());

		// voice is not paused while a sign-in resolution is in progress
		if ( is_in_progress_ == false ) {
			OOVoiceManager.getInstance().pause();
		}
	}

	public void showProgressDialog() {
		LogUtil.d(TAG, "showProgressDialog");
		// Each call creates a new dialog. dismissProgressDialog clears pd only if the dialog is
		// showing.
		// The native side calls from its own thread: the dialog is made on the UI thread, and
		// dismissProgressDialog goes there too so that it comes after.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd = new ProgressDialog(OOMainActivity.this);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
			}
		});
	}

	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( pd != null && pd.isShowing() ) {
					pd.dismiss();
					pd = null;
				}
			}
		});
	}

	// ============= 便利Method==================
	public static String getAppVersion() {
		// Returns an empty string when there is no activity or the package lookup fails.
		String version = "";
		if (null != mainAct) {
			PackageManager pacMan;
			try {
				pacMan = mainAct.getPackageManager();
				PackageInfo pacInf = pacMan.getPackageInfo(
						mainAct.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				version = pacInf.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return version;
	}

	public static float getDiscFreeSize() {
		File filesDir = getActivity().getFilesDir();
		// Bytes are divided as longs before the conversion to float, so the value is truncated to
		// whole MiB; for example 1,572,864 bytes gives 1.0, not 1.5.
		return filesDir.getFreeSpace() / 1024L / 1024L;
	}

	// Getter / Setter.
	public static String getPurchaseJson() {
		return mPurchaseJson;
	}

	public static void setPurchaseJson(String mPurchaseJson) {
		OOMainActivity.mPurchaseJson = mPurchaseJson;
	}

	public static String getPurchaseSignature() {
		return mPurchaseSignature;
	}

	public static void setPurchaseSignature(String mPurchaseSignature) {
		OOMainActivity.mPurchaseSignature = mPurchaseSignature;
	}

	public static void clearPurchaseInfo() {
		// Restores the empty strings the fields start with.
		setPurchaseJson("");
		setPurchaseSignature("");
	}

	// =============Googlegames==================
	public static boolean isSigneIn(){
    	LogUtil.d(TAG, LogUtil.getMethodName());
		return mainAct.is_signed_in_;
	}

	public static void trySignIn(){
		OOMainActivity activity = OOMainActivity.getActivity();
		if(null != activity){
			if(false == OOMainActivity.isSigneIn()){
				// Non-silent: if Play Games needs sign-in, the resolution screen is opened.
				activity.connect(false);
			}
		}
	}
    
	@Override
	public void onConnectionFailed(ConnectionResult connection_result) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
        try{
        	LogUtil.d(TAG, "接続失敗");
        	int result_code = connection_result.getErrorCode();
        	// The resolution starts only for SIGN_IN_REQUIRED with no resolution already open and
        	// one available; a silent check just records not signed in, and other error codes
        	// leave every flag unchanged.
        	if((result_code == ConnectionResult.SIGN_IN_REQUIRED) && (is_in_progress_ == false) && (connection_result.hasResolution() == true)){
        		if(isSignInCheck == true){
        			is_in_progress_ = false;
        		}else{
					is_in_progress_ = true;
					LogUtil.d(TAG, "try signin");
					connection_result.startResolutionForResult(this, kRequestSignin);
        		}
				is_signed_in_ = false;
			}
        }catch(Exception e){
        	LogUtil.d(TAG, e.getMessage());
        	// If starting the resolution throws, the progress flag is cleared and a non-silent
        	// connect is tried again.
        	is_in_progress_ = false;
        	connect(false);
        }
    }
	
	@Override
	public void onConnected(Bundle bundle) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	if(google_api_client_ != null){
      		// Signed-in state is set only when a current player is returned.
      		Player cp = Games.Players.getCurrentPlayer(google_api_client_);
    		if(cp != null){
    			 String s = cp.getDisplayName();
    			LogUtil.d(TAG, s+"ログイン中");
    			is_signed_in_ = true;
    		}
    	}
	}
 
	@Override
	public void onConnectionSuspended(int cause) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
	    switch (cause) {
        case CAUSE_SERVICE_DISCONNECTED:
        	LogUtil.d(TAG, "CAUSE_SERVICE_DISCONNECTED");
            break;
        case CAUSE_NETWORK_LOST:
        	LogUtil.d(TAG, "CAUSE_NETWORK_LOST");
            break;
        default:
            // 想定外の場合
        	break;
        }
	}
	
	protected void connect(boolean _isCheck)
	{
	    	LogUtil.d(TAG, LogUtil.getMethodName());
    	// Recorded before the state checks, so a call made while a connection is pending still
    	// changes how its later failure is handled; for example connect(false) during a silent
    	// attempt lets SIGN_IN_REQUIRED open the sign-in screen.
    	isSignInCheck = _isCheck;
        try{
        	if(google_api_client_ == null){
            	LogUtil.d(TAG, "client is null");
            }else if(google_api_client_.isConnecting()){
            	LogUtil.d(TAG, "now connecting");
            }else if(google_api_client_.isConnected()){
            	LogUtil.d(TAG, "already connected");
            }else{
            	google_api_client_.connect();
            	LogUtil.d(TAG, "try connect");
            }
        }catch(Exception e){
        }	
	}
	
	private void onSignInSucceed(int _result_code){
		if(_result_code != RESULT_OK){
			LogUtil.d(TAG, "!RESULT_OK _result_code:"+_result_code);
			// 10002: sign-in failed
			if(_result_code == 10002)
			{
				Log.d(TAG, "サインイン失敗");
			}else{
				is_signed_in_ = true;
			}
		}else{
			// The user signed in on the resolution screen: the client connects again.
			is_signed_in_ = true;
			// Reconnecting silently lets onConnected run with the now signed-in account.
			connect(true);
		}
		return;
	}
	
	public static void achievementsUnlock(String _achievement_id){
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	LogUtil.d(TAG, _achievement_id);
    	if(OOMainActivity.getActivity() != null){
    		if(google_api_client_ != null){
    			if(google_api_client_.isConnected() == true){
    				// When the client is not connected, the unlock is not queued: a silent connect
    				// starts and the id must be sent again later.
    				Games.Achievements.unlock(google_api_client_, _achievement_id);
    			}else{
    				OOMainActivity.getActivity().connect(true);
    			}
    		}
    	}
    	return;
	}

	public static void achievementShow(){
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	if(OOMainActivity.getActivity() != null){
    		if(google_api_client_ != null){
    			if(google_api_client_.isConnected() == true){
        			// The screen's result comes back under kRequestAchievement, where a sign-out
        			// result disconnects the client.
        			OOMainActivity.getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(google_api_client_), kRequestAchievement);
    			}else{
    				OOMainActivity.getActivity().connect(true);
    			}
    		}
    	}
    	return;
	}
	

    public static void requestIsSignInAsync()
	{		
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	if(OOMainActivity.getActivity() != null){
    		if(OOMainActivity.isSigneIn() == false){
    			if(google_api_client_ != null){
    				// Only starts a silent connect; the answer is seen later through isSigneIn
    				// once onConnected has run.
    				OOMainActivity.getActivity().connect(true);
    			}
    		}
    	}
    }
    
    //! 複数のアチーブメントを解除する(必要に応じて定期的に)
    //! ユーザーレベルや統計から自動的に更新できる必要があるアチーブメントのみ.
    public static void sendNowPlayerLevel(String _achievementIds){
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	// A limit of 0 drops trailing empty strings: "a,b," gives two ids, while "a,,b" keeps an
    	// empty middle one.
    	String[] ids = _achievementIds.split(",",0);
    	if(google_api_client_.isConnected() == true){
    		for(int i=0;i<ids.length;i++)
    		{
    			Games.Achievements.unlock(google_api_client_, ids[i]);
    		}
    	}else{
    		OOMainActivity.getActivity().connect(true);
    	}
    	return;
    }
    
    public static void callFinishActivity(){
    	LogUtil.d(TAG, LogUtil.getMethodName());
		if(OOMainActivity.getActivity() != null){
			// Finishing leads to onDestroy, which also ends the process.
			OOMainActivity.getActivity().finish();
		}
    	return;
    }
	
}
