/*
 * Collects diagnostic data from a connected device over BLE into files in the app cache directory,
 * then hands the file names to DiagnosticUploader. Each start method opens one cache file and
 * sends one request to the controller. saveConfigPayload and the two packet handlers write into
 * whichever file is open, and when they finish they start the next stage: saveConfigPayload starts
 * the config dump, the last config packet starts the diagnostics dump, and the last diagnostics
 * packet uploads every listed file. All stages share one output stream, the attachments list, the
 * totalPackets progress base and the cancelled flag, so only one dump can run at a time.
 */
package lt.braverix.monimoto.ASettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.monimoto.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lt.braverix.monimoto.BleController;
import lt.braverix.monimoto.MonimotoMessages;
import lt.braverix.monimoto.support.DiagnosticUploader;

public class DiagnosticsCollector {

    /**
     * Used in every dump file name; setImei stores "UNKNOWN_IMEI" when the reported value fails
     * the Luhn check.
     */
    public String imei;
    public ProgressDialog progressDialog;
    public Context context;
    public String deviceKey;
    /**
     * File names (not paths) of every file opened since the last reset, in opening order; the list
     * is handed to the uploader at the end of the diagnostics dump.
     */
    public ArrayList<String> attachments;
    /**
     * Zero means no packet of the current dump has arrived yet; otherwise it holds the first
     * packet's queue number, which serves as the progress maximum.
     */
    private Integer totalPackets = 0;
    /**
     * Set by cancel and cleared only by startConfigDump and startDigDump; while it is set, both
     * packet handlers drop incoming packets.
     */
    private boolean cancelled = false;
    /**
     * Counts dump starts since the last updateDeviceKey.
     */
    private int sessionCount = 0;
    public BleController controller;
    /**
     * The single open dump file; each openOutputFile call replaces it, so stages must run one
     * after another.
     */
    private FileOutputStream output;
    private DiagnosticUploader mailSender;


    /**
     * The activity argument is accepted but not stored.
     */
    public DiagnosticsCollector(Context context
            , BleController controller
            , String deviceKey
            , AppCompatActivity activity){
        this.context = context;
        this.controller = controller;
        this.deviceKey = deviceKey;
        attachments = new ArrayList<>();
    }

    /**
     * Does not touch output or cancelled; cancel closes the file before calling this.
     */
    private void resetState(){
        attachments = new ArrayList<>();
        totalPackets = 0;
    }

    /**
     * Date only, with no time, so two dumps of the same kind on the same day and IMEI get the same
     * name, and opening the second one truncates the first.
     */
    private String timestamp(){
       return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /**
     * Luhn check on a 15-digit IMEI. Text that does not parse as a long is rejected, including
     * null, because Long.parseLong throws NumberFormatException for it.
     */
    public static boolean isValidImei(String strImei) {
        long n;
        try {
            n = Long.parseLong(strImei);
        } catch (NumberFormatException nfe){
            return false;
        }

        if(strImei.length() != 15)
            return false;

        if(n == 0){
            return false;
        }

        int i, addend, number, checkSum = 0;

        // Digits are read from the right while i counts down from 15, so i is each digit's
        // position from the left and the 2nd, 4th, … 14th digits are doubled. For 490154203237518
        // the doubled digits give 9+2+8+0+4+5+2 = 30 and the others give 30, so the total of 60
        // passes.
        for (i = 15; i >= 1; i--) {
            number = (int) (n % 10);

            // Luhn check: every second digit is doubled
            if (i % 2 == 0) {
                addend = 2 * number;
            } else {
                addend = number;
            }
            // sumDigits turns a doubled digit such as 14 into 1+4 = 5.
            checkSum = checkSum + sumDigits(addend);

            n = n / 10;
        }

        System.out.println("Output : Sum = " + checkSum);

        return (checkSum % 10 == 0) && (checkSum != 0);
    }

    public static String getVersionString(){
        return "1.11.7-prod-298";
    }

    // File header: format bytes followed by the truncated version code
    private void writeHeader() throws Exception {
        byte[] header = {1, 1, (byte) 298};
        output.write(header);
    }

    private void showProgress(String message){
        Log.d("DDDIALOG", "creating progress " + progressDialog);
        progressDialog = ProgressDialog.show(context, "", message);
        progressDialog.show();
    }

    /**
     * Returns 0 for zero and for any negative input, because the loop only runs while num is
     * positive.
     */
    public static int sumDigits(int num){
        int sum= 0;
        while(num >0){
            sum = sum + num%10;
            num = num/10;
        }
        return sum;
    }

    /**
     * The device is told to stop first, then the file is closed so no late write lands in it. The
     * flag stays set, so packets that still arrive are ignored until the next dump starts.
     */
    public void cancel(){
        cancelled = true;
        controller.abortDiagnostics(deviceKey);
        closeFile();
        resetState();
        hideProgress();
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    public void closeFile(){
        if(output != null) {
            try {
                output.close();
            }catch (Exception e){
                e.printStackTrace();
            }
            output = null;
        }
    }
    /**
     * Only the attachments argument is used. The context must implement
     * DiagnosticUploader.UploadListener, or the cast throws ClassCastException.
     */
    public void sendEmail(String recipient, String topic, String content, List<String> attachments){
        mailSender = new DiagnosticUploader(context, (DiagnosticUploader.UploadListener) context);
        mailSender.uploadFiles(attachments);
    }

    /**
     * Resetting totalPackets makes the first reply packet set the progress maximum.
     */
    public void startConfigDump(){
        sessionCount++;
        String configPakFile = "mm_"+imei+"_"+timestamp()+".cfg";
        totalPackets = 0;
        cancelled = false;
        openOutputFile(configPakFile);
        controller.requestConfig(deviceKey);
    }
    public void startDigDump(){
        sessionCount++;
        String diagPakFile = "mm_"+imei+"_"+timestamp()+".dig";
        totalPackets = 0;
        cancelled = false;
        openOutputFile(diagPakFile);
        controller.requestDiagnostics(deviceKey);
    }
    /**
     * Unlike the other two start methods, this one leaves totalPackets and cancelled as they are.
     */
    public  void startInfoDump(){
        sessionCount++;
        hideProgress();
        showProgress(context.getString(R.string.diagnostics_getting_version_info));
        String infoFile = "mm_"+imei+"_"+timestamp()+".inf";
        openOutputFile(infoFile);
        controller.requestVersions(deviceKey);
    }
    public  void hideProgress(){
        if(progressDialog!= null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The name is added to attachments before the open is attempted, so a file that failed to open
     * is still listed. On failure it returns false and output keeps its previous value.
     */
    public boolean openOutputFile(String fileName) {
        attachments.add(fileName);
        try {
            File logFile = new File(context.getCacheDir() + File.separator + fileName);
            logFile.createNewFile();
            output = new FileOutputStream(logFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Each packet map carries an Integer "queuenumber" that counts down to 0 on the last packet,
     * and an "sdata" hex string holding the payload.
     */
    public void onConfigPacket(Map s_packet){
        if (cancelled) return;

        Integer queueNumber = (Integer) s_packet.get("queuenumber");

        Log.d("DIAGNOSTIC", "packet-c: "+queueNumber.toString());

        // The first packet builds a horizontal bar with a Cancel button; its queue number becomes
        // the maximum.
        if (totalPackets == 0){
            hideProgress();
            progressDialog = new ProgressDialog(context);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.diagnostics_retrieving_configuration_));
            totalPackets = queueNumber;
            progressDialog.setMax(queueNumber);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgress(0);

            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });

            // Keeps the screen on while the transfer runs.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            progressDialog.show();
        }else{
            // Progress is the number of packets received so far. With a first queue number of 50,
            // a packet numbered 20 shows 30 and the final 0 shows 50.
            if(progressDialog != null)
                progressDialog.setProgress(totalPackets - queueNumber);
        }

        try {
            String data = (String) s_packet.get("sdata");
            if (data != null && data.length() > 0) {
                // A write error is only logged: that packet is lost, but the dump continues.
                output.write(MonimotoMessages.hexToBytes(data));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The last packet closes the .cfg file and chains directly into the diagnostics dump; if
        // closing fails, the whole session is cancelled.
        if(queueNumber == 0) {
            try {
                output.close();
                Log.d("diagnostics", "try to get data");
                progressDialog.dismiss();
                hideProgress();
                startDigDump();
            }catch (Exception e){
                e.printStackTrace();
                cancel();
            }

        }
    }

    public void setImei(String imeiIn) {
        if(isValidImei(imeiIn))
            imei = imeiIn;
        else
            imei = "UNKNOWN_IMEI";
        // Called whether or not the IMEI was valid, so the info dump always follows.
        startInfoDump();
    }

    public void onDiagnosticsPacket(Map s_packet){
        if (cancelled) return;

        Integer queueNumber = (Integer) s_packet.get("queuenumber");

        Log.d("DIAGNOSTIC", "packet-d: "+queueNumber.toString());

        if (totalPackets == 0){
            boolean initializeProgress = false;
            // A dialog that is still set is only retitled and reset, not shown again.
            if(progressDialog == null){
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                initializeProgress = true;
            }

            progressDialog.setMessage(context.getString(R.string.diagnostics_retrieving_diagnostics_));
            totalPackets = queueNumber;
            progressDialog.setMax(queueNumber);
            progressDialog.setProgress(0);
            if(initializeProgress)
                progressDialog.show();
        }else{
            if(progressDialog != null)
                progressDialog.setProgress(totalPackets - queueNumber);
        }

        try {
            String data = (String) s_packet.get("sdata");
            if (data != null && data.length() > 0) {
                output.write(MonimotoMessages.hexToBytes(data));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(queueNumber == 0) {
            hideProgress();
            // After a one-second delay on the main thread, the .dig file is closed and all files
            // listed in attachments are uploaded.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        output.close();
                        String mailContent = context.getString(R.string.diagnostics_email_body);
                        sendEmail("support@acme.example", "Acme Diagnostics", mailContent, attachments);
                    }catch (Exception e){
                        e.printStackTrace();
                        cancel();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Writes to the file opened last, which after startInfoDump is the .inf file. The config dump
     * starts even if this write failed.
     */
    public void saveConfigPayload(byte[] payload) {
        try {
            writeHeader();
            output.write(payload);
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startConfigDump();
    }

    /**
     * Starts a new session: a null key keeps the previous one, the counters and file list are
     * cleared, and a spinner is shown while the IMEI is requested.
     */
    public void updateDeviceKey(String newDeviceKey) {
        if(newDeviceKey != null)
            deviceKey = newDeviceKey;
        sessionCount = 0;
        attachments = new ArrayList<>();
        hideProgress();
        showProgress(context.getString(R.string.diagnostics_getting_imei_));
        controller.requestImei(deviceKey);
    }
}
