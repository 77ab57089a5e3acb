/*
 * Shows the referral campaign popup from data CampaignManager has already loaded: titles, a
 * formatted body, the user's code and share link, and buttons to share or dismiss. onCreate fills
 * the views, then stores the campaign id and logs that the popup was shown. The manager singleton
 * must already exist with a context and hold both documents; otherwise the views keep their layout
 * defaults. Sharing opens a chooser for a result, and its return closes the popup with an exit
 * animation.
 */
package lt.braverix.monimoto.referals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.monimoto.android.R;

public class CampaignActivity extends Activity {
	ImageButton shareImageButton;
	Button laterButton;

	/**
	 * finish comes first, then overridePendingTransition swaps in an exit animation that leads
	 * toward the icon, with no enter animation.
	 */
	private void closeWithAnimation() {
		finish();
		overridePendingTransition(0, R.anim.campaign_out_to_icon);
	}

	private void setupViews() {
		// Passing null works only because the singleton already exists; a first call here would
		// build it without a context.
		CampaignManager manager = CampaignManager.getInstance(null);

		// Leaves the layout's default content when the campaign data is not loaded.
		if(!manager.isReady())
			return;

		laterButton = findViewById(R.id.buttonLater);
		laterButton.setText(manager.campaignDocument.getString("laterTitle"));
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CampaignManager.getInstance(null).logEvent(CampaignManager.laterEvent);
				closeWithAnimation();
			}
		});

		((TextView)findViewById(R.id.title1)).setText(manager.campaignDocument.getString("title1"));
		((TextView)findViewById(R.id.title2)).setText(manager.campaignDocument.getString("title2"));

		// The discount span becomes tags that HtmlCompat's legacy mode renders, so the discount
		// shows large, bold and coloured. Every closing span tag is replaced, including those of
		// any other span.
		String html = manager.campaignDocument.getString("popupBody");
		html = html.replace("<span id=\"discount\">", "<font size=\"+10\" color=\"#29639C\"><strong><big>");
		html = html.replace("</span>", "</big></strong></font>");

		CharSequence text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
		((TextView)findViewById(R.id.bodyLabel)).setText(text);

		// The share icon sends the text plus the link; the link button and the link icon send the
		// link alone.
		shareImageButton = findViewById(R.id.shareImageButton);
		shareImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				share(false);
			}
		});

		((TextView)findViewById(R.id.codeTitleLabel)).setText(manager.campaignDocument.getString("codeTitle"));
		((TextView)findViewById(R.id.codeLabel)).setText(manager.userDocument.getString("code"));
		((TextView)findViewById(R.id.shareNowLabel)).setText(manager.campaignDocument.getString("shareTitle"));

		Button shareLinkButton = findViewById(R.id.shareLinkButton);
		shareLinkButton.setText(manager.getShareLink());
		shareLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				share(true);
			}
		});

		ImageButton linkImageButton = findViewById(R.id.linkImageButton);
		linkImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				share(true);
			}
		});
	}

	private void share(Boolean shareLinkOnly) {
		Log.d("Campaign", "Share All");
		// Link-only shares log the share-url event; full shares log the OK event.
		CampaignManager.getInstance(null).logEvent(shareLinkOnly ? CampaignManager.shareUrlEvent : CampaignManager.okEvent);
		CampaignManager.getInstance(null).share(shareLinkOnly, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// the share chooser was closed
		if(requestCode == 12345) {
			// The request code matches the one CampaignManager.share uses, so any closing of the
			// chooser, whether or not something was sent, closes the popup.
			closeWithAnimation();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign);

		setupViews();
		// The campaign id is stored when the popup is shown, so isNewCampaign then reports false
		// for this campaign.
		CampaignManager.getInstance(null).saveShareCode();
		CampaignManager.getInstance(null).logEvent(CampaignManager.popupShownEvent);
	}
}
