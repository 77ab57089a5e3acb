/*
 * Reads a SIM ICCID from the device in two parts. start shows a status and requests part 0.
 * onPacket stores part 0 and requests part 1, then appends part 1 and clears the status. state
 * holds the last packet's queue number, which isDone reads.
 */
package lt.braverix.monimoto.ASettings;

import android.content.Context;
import android.util.Log;

import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.BleController;

public class IccidFetcher {
    public Context context;
    public BleController controller;
    /**
     * Set from each packet's queue number; 1 means the second part has arrived.
     */
    private byte state = 0;
    public String collectedData;

    public IccidFetcher(Context context,
                        BleController controller
    ){
        this.context = context;
        this.controller = controller;
    }

    /**
     * Passes null to the activity's showProgressDialog instead of a message; when there is no
     * activity, nothing happens.
     */
    private void clearStatus(){
        if(controller.activity != null) {
            controller.activity.showProgressDialog(null);
        }
    }
    private void showStatus(String message){
        if(controller.activity != null) {
            controller.activity.showProgressDialog(message);
        }
    }

    public void start(){
        clearStatus();
        showStatus(context.getString(R.string.get_iccid));
        state = 0;
        controller.requestIccid(state);
    }

    public boolean isDone(){
        return state == 1;
    }

    public void onPacket(Map packet){
        // Queue numbers other than 0 and 1 update state but change no data.
        state = ((Integer) packet.get("queuenumber")).byteValue();
        String iccid = (String) packet.get("sdata");
        Log.d("apnsettitings", "s "+iccid);

        switch (state){
            case 0:
                collectedData = iccid;
                // request the second part of the ICCID
                controller.requestIccid((byte) 1);
                break;
            case 1:
                collectedData = collectedData + iccid;
                clearStatus();
                break;
        }
    }
}
