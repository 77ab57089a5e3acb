/*
 * Lets an activity talk to KeyAdvertiserService through a Messenger. bindKeyService binds to the
 * service, and the ServiceConnection then stores the messenger and sets bound. sendMessage packs
 * an int command and two int arguments into a Message for the service's handler. Subclasses react
 * through the onServiceBound and onServiceUnbound hooks. The binding is dropped in onStop, so the
 * activity must bind again before any later send can succeed.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

public class BoundServiceActivity extends AppCompatActivity {

    protected Messenger serviceMessenger = null;
    protected boolean bound;

    /**
     * Class for interacting with the main interface of the service.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established; messages are sent to the service through a
            // Messenger wrapping the returned binder.
            serviceMessenger = new Messenger(service);
            // bound becomes true only here, so sendMessage returns false between calling
            // bindKeyService and this callback.
            bound = true;
            onServiceBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceMessenger = null;
            bound = false;
            // An explicit unbindService never arrives here, so this hook runs only when the
            // service is lost unexpectedly.
            onServiceUnbound();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    public void onServiceBound() {

    }
    public void onServiceUnbound() {

    }

    /**
     * Returns false only when not bound; a RemoteException is printed but the call still returns
     * true.
     */
    public boolean sendMessage(int msg, int p1, int p2) {
        if (!bound) return false;
        // Create and send a message to the service, using a supported 'what' value
        Message msgObj = Message.obtain(null, msg, p1, p2);
        try {
            serviceMessenger.send(msgObj);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void bindKeyService() {
        // BIND_AUTO_CREATE creates the service if it is not running, which runs its onCreate but
        // not onStartCommand.
        bindService(new Intent(this, KeyAdvertiserService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void unbindKeyService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }
}
