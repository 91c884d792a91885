package jaltenix.css.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a plug-in operation's run gives back to the host: whether it succeeded, a message, and its
 * outputs (files written, upload responses).
 */
public class PluginResult implements Serializable {
   /**
    * A result counts as successful until something calls setSuccess(false).
    */
   private boolean mSuccess = true;
   private String mMessage;
   /**
    * Outputs are Serializable so the whole result can be serialized; getOutputs hands out this
    * live list.
    */
   private final List<Serializable> mOutputs = new ArrayList<>();

   public boolean isSuccess() {
      return mSuccess;
   }

   public void setSuccess(boolean pSuccess) {
      mSuccess = pSuccess;
   }

   public String getMessage() {
      return mMessage;
   }

   public void setMessage(String pMessage) {
      mMessage = pMessage;
   }

   public List<Serializable> getOutputs() {
      return mOutputs;
   }

   public void addOutput(Serializable pOutput) {
      mOutputs.add(pOutput);
   }

   @Override
   public String toString() {
      return "PluginResult(success=" + mSuccess + ", message=" + mMessage + ", outputs=" + mOutputs + ")";
   }
}
