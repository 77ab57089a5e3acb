/*
 * Finds the referral campaign the logged-in user belongs to in Firestore, caches the user and
 * campaign documents, and provides share text, share link, analytics events and the popup launch.
 * fetchCampaign parses the stored login as a number, searches every users collection for it, takes
 * the first match, then loads the campaign document that owns that collection; results reach the
 * caller through deliver. The one shared instance keeps the context from its first creation and
 * the two cached documents, which the other methods read. Until both are cached, most readers
 * return empty or do nothing.
 */
package lt.braverix.monimoto.referals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.List;

import lt.braverix.monimoto.MyApplication;
import lt.braverix.monimoto.connect.FirebaseAuthManager;

public class CampaignManager {

	/**
	 * Analytics event names; logEvent sends each one with the current campaign id.
	 */
	public static String popupShownEvent = "CAMPAIGNPOPUPSHOWN";
	public static String menuEvent = "CAMPAIGNMENU";
	public static String laterEvent = "CAMPAIGNLATER";
	public static String shareUrlEvent = "CAMPAIGNSHAREURL";
	public static String okEvent = "CAMPAIGNOK";

	private Context context;
	private static CampaignManager instance = null;
	private FirebaseFirestore firestore;
	/**
	 * Package-visible so CampaignActivity can read campaign and user fields directly; both stay
	 * null until a fetch finds an active campaign.
	 */
	DocumentSnapshot campaignDocument, userDocument;

	/**
	 * When false, deliver drops results without calling back; queries already running still finish
	 * and update the cache.
	 */
	private Boolean enabled = true;

	public interface CampaignCallback {
		void onResult(Boolean success, Boolean newCampaign);
	}

	/**
	 * Only the first call's context is kept; later calls, including those passing null, return the
	 * existing instance.
	 */
	public static CampaignManager getInstance(Context context) {
		if(instance == null)
			instance = new CampaignManager(context);

		return instance;
	}

	private CampaignManager(Context context) {
		this.context = context;
		firestore = FirebaseFirestore.getInstance();
	}

	class CampaignDocumentListener implements OnSuccessListener<DocumentSnapshot> {
		UserQueryListener outer;

		public CampaignDocumentListener(UserQueryListener outer) {
			this.outer = outer;
		}

		/**
		 * An active campaign caches its document and reports whether its id differs from the last
		 * one saved. An inactive one clears both documents, so isReady becomes false.
		 */
		public void onSuccess(DocumentSnapshot documentSnapshot) {
			if(documentSnapshot.getBoolean("active")) {
				outer.manager.campaignDocument = documentSnapshot;
				outer.manager.deliver(outer.callback, true, outer.manager.isNewCampaign());
			} else {
				outer.manager.campaignDocument = null;
				outer.manager.userDocument = null;
				outer.manager.deliver(outer.callback, false, false);
			}
		}
	}

	class UserQueryListener implements OnSuccessListener<QuerySnapshot> {
		CampaignCallback callback;
		CampaignManager manager;

		UserQueryListener(CampaignManager manager, CampaignCallback callback) {
			this.manager = manager;
			this.callback = callback;
		}

		@Override
		public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

			// No user has this login, so the fetch fails and any cached documents stay as they
			// are.
			if(queryDocumentSnapshots.isEmpty()) {
				manager.deliver(callback, false, false);
				return;
			}

			DocumentSnapshot doc;
			List<DocumentSnapshot> docs = queryDocumentSnapshots.getDocuments();

			// If several users match, only the first returned document is used.
			doc = docs.get(0);

			manager.userDocument = doc;

			// the campaign document owns the collection that holds this user
			DocumentReference campaignRef = doc.getReference().getParent().getParent();

			// A users collection at the root has no parent document, so getParent returns null and
			// the fetch fails.
			if(campaignRef == null) {
				manager.deliver(callback, false, false);
			} else {
				// The campaign read has only a success listener, so the callback receives nothing
				// if that read fails.
				campaignRef.get().addOnSuccessListener(new CampaignDocumentListener(this));
			}
		}
	}

	/**
	 * Every fetch outcome passes through here, so the enabled flag is checked in one place.
	 */
	final void deliver(CampaignCallback callback, Boolean success, Boolean newCampaign) {
		if(!enabled) {
			Log.d("campaign", "disabled");
			return;
		}

		callback.onResult(success, newCampaign);
	}

	public Boolean isReady() {
		return campaignDocument != null && userDocument != null;
	}

	public void fetchCampaign(CampaignCallback callback) {
		FirebaseAuthManager authManager = FirebaseAuthManager.getInstance();
		String pn = authManager.getStoredLogin();

		// An empty stored login ends the fetch at once with failure.
		if(pn.length() < 1) {
			deliver(callback, false, false);
			return;
		}

		Long phoneNumber = null;

		try {
			// User documents are matched on a numeric login. A login that does not parse, such as
			// one with a leading "+", matches no user.
			phoneNumber = Long.parseLong(pn);
		} catch (Exception e) {
			Log.d("PNUMBER", "campaign phone number parse error");
		}

		if(phoneNumber == null) {
			deliver(callback, false, false);
			return;
		}

		// collectionGroup searches every collection named users at any depth, comparing the
		// numeric login field with the parsed Long.
		Query usersQuery = firestore.collectionGroup("users").whereEqualTo("login", phoneNumber);

		Task<QuerySnapshot> queryDone = usersQuery.get();
		queryDone.addOnSuccessListener(new UserQueryListener(this, callback));
		// A failed query is only logged; the callback is not called for it.
		queryDone.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.d("Campaign", e.toString());
			}
		});
	}

	public void disable() {
		enabled = false;
	}

	public void enable() {
		enabled = true;
	}

	/**
	 * Replaces every {code} placeholder with the user's code, so a template "join/{code}" with
	 * code AB12 becomes "join/AB12". Without a template the bare code is returned, and without a
	 * code the result is empty.
	 */
	public String getShareLink() {
		if(!isReady()) return "";

		String code = userDocument.getString("code");
		if(code == null) return "";

		String shareLink = campaignDocument.getString("shareLink");

		if(shareLink == null)
			return code;

		return shareLink.replace("{code}", code);
	}

	/**
	 * Records this campaign's id in the application so that isNewCampaign later returns false for
	 * it; this needs a non-null context.
	 */
	public void saveShareCode() {
		if(campaignDocument == null)
			return;

		String campaignId = campaignDocument.getId();
		((MyApplication)context.getApplicationContext()).setLastCampaignId(campaignId);
	}

	public void share(Boolean shareLinkOnly, Activity activity) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Link-only shares send just the link; otherwise the share text and the link are joined by
		// a space.
		String shareText = shareLinkOnly ? getShareLink() : getShareText() + " " + getShareLink();

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		// The request code lets CampaignActivity.onActivityResult recognise when the chooser
		// closes.
		activity.startActivityForResult(Intent.createChooser(sendIntent, "Acme"), 12345);
	}

	/**
	 * True when the cached campaign's id differs from the one saveShareCode last stored in the
	 * application.
	 */
	public Boolean isNewCampaign() {
		if(!(campaignDocument != null && userDocument != null))
			return false;

		String campaignId = campaignDocument.getId();
		String lastCampaignId = ((MyApplication)context.getApplicationContext()).getLastCampaignId();
		return !campaignId.equals(lastCampaignId);
	}

	/**
	 * Starts CampaignActivity without checking isReady; the activity skips view setup itself when
	 * data is missing.
	 */
	public void showPopup(Activity activity) {
		Log.d("Campaign", "Show campaign Popup");
		Intent intent = new Intent(activity, CampaignActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Uses the same substitution as getShareLink, with the shareText template.
	 */
	public String getShareText() {
		if(!isReady()) return "";

		String code = userDocument.getString("code");
		if(code == null) return "";

		String shareText = campaignDocument.getString("shareText");

		if(shareText == null)
			return code;

		return shareText.replace("{code}", code);
	}

	/**
	 * Events are dropped until both documents are cached; each one carries the campaign id under
	 * campaignid.
	 */
	public void logEvent(String eventName) {
		if(!isReady()) {
			return;
		}

		FirebaseAnalytics firebaseAnalytics;
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		Bundle extras = new Bundle();
		extras.putString("campaignid", campaignDocument.getId());
		firebaseAnalytics.logEvent(eventName, extras);
	}

}
