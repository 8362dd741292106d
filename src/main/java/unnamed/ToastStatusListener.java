package unnamed;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.twilio.twiliochat.TwilioApplication;

/**
 * StatusListener that reports the outcome of a chat call as a toast: okText on success, errText
 * and the error on failure.
 */
public class ToastStatusListener extends StatusListener {

    private final String okText;
    private final String errText;

    public ToastStatusListener(String okText, String errText) {
        this.okText = okText;
        this.errText = errText;
    }

    @Override
    public void onSuccess() {
        TwilioApplication.getInstance().showToast(okText);
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        TwilioApplication.getInstance().showToast(errText + ": " + errorInfo.getMessage());
    }
}
