/*
 * Shows the stored news push as an in-app banner and turns its three buttons into changes on
 * PushNotificationStore. bindViews must run before show or any click handler, because it fills the
 * view fields they use. show asks the store whether the stored push should appear, fills in the
 * title, the body and the optional link and dismiss buttons, then sets the root's visibility. The
 * click handlers hold the banner back for a while, drop the push, or open its link.
 */
package lt.braverix.monimoto.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.monimoto.android.R;

public class NewsBannerView {
    Button linkButton;
    Button notButton;
    ImageButton closeButton;
    TextView titleView;
    TextView bodyView;
    View rootView;
    private Activity activity;
    private PushNotificationStore store;

    public  NewsBannerView(Activity activity){
        this.activity=activity;
        // The store is a process-wide singleton, so every banner shares the same push and
        // shown-time state.
        store=PushNotificationStore.getInstance(this.activity);
    }

    private void hide(){
        rootView.setVisibility(View.GONE);
    }

    public void onCloseClicked(){
        // Stamping the current time makes later show calls hide the banner for the next 6000
        // seconds. If the push carries a forget_on_x entry, it is dropped outright instead.
        store.markShownNow();
        if(store.hasForgetOnX()){
            store.clear();
        }
        hide();
    }

    public void onNotClicked(){
        store.clear();
        hide();
    }

    public void onLinkClicked(){
        // Without a link nothing happens, and the banner stays open either way.
        String linkStr = store.getLink();
        if(linkStr == null){ return ;}

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(linkStr));
        activity.startActivity(browserIntent);
    }

    public void bindViews(View newsBannerView) {
        this.rootView=newsBannerView;
        this.linkButton = rootView.findViewById(R.id.newsLinkButton);
        this.notButton = rootView.findViewById(R.id.newsNotButton);
        this.closeButton = rootView.findViewById(R.id.newsCloseButton);
        this.titleView = rootView.findViewById(R.id.newsTitleView);
        this.bodyView = rootView.findViewById(R.id.newsBodyView);

        this.linkButton.setOnClickListener(new View.OnClickListener(){  @Override  public void onClick(View v){   onLinkClicked();  }});
        this.notButton.setOnClickListener(new View.OnClickListener(){   @Override  public void onClick(View v) {   onNotClicked();  }});
        this.closeButton.setOnClickListener(new View.OnClickListener(){ @Override  public void onClick(View v) {  onCloseClicked();  }});

    }

    public void show() {
        // Passing no data and no force means only the stored push is checked, and the
        // recently-shown wait applies.
        Boolean shouldShow = this.store.handlePush(null, false);
        if(shouldShow) {
            this.titleView.setText(this.store.getInAppTitle());
            this.bodyView.setText(this.store.getInAppBody());
            String linkStr = this.store.getLink();
            if(linkStr != null) {
                this.linkButton.setText(linkStr);
                this.linkButton.setVisibility(View.VISIBLE);
            } else {
                this.linkButton.setVisibility(View.GONE);
            }

            String notStr = this.store.getNotButtonText();
            if(notStr != null) {
                this.notButton.setText(notStr);
                this.notButton.setVisibility(View.VISIBLE);
            } else {
                this.notButton.setVisibility(View.GONE);
            }
        }
        this.rootView.setVisibility(!shouldShow ? View.GONE : View.VISIBLE);
    }
}
