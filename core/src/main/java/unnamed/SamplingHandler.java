package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs samplers on its looper's thread. A message whose what is Integer.MIN_VALUE carries the
 * Sampler to run as its obj.
 */
public class SamplingHandler extends Handler {

    public SamplingHandler(Looper looper) {
        super(looper);
    }

    /** Queues the message to be handled on this handler's thread. */
    public void dispatch(Message message) {
        // Returns at once, and the sample runs later on the looper's thread.
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message message) {
        // Other message types are ignored. For this one, obj must be a Sampler or a
        // ClassCastException is thrown.
        if (message.what == Integer.MIN_VALUE) {
            ((Sampler) message.obj).sample();
        }
    }
}
