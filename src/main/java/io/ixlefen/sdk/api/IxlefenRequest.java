package io.ixlefen.sdk.api;

import com.google.gson.annotations.SerializedName;

import io.ixlefen.sdk.Ixlefen;

/**
 * Verification request data holder class.
 */
public class IxlefenRequest {

    /**
     * Gson fills id, number and method from the response. time and completed are set only by the
     * SDK.
     */
    @SerializedName("requestId")
    private String id;

    @SerializedName("number")
    private String number;

    @SerializedName("method")
    private Ixlefen.Method method;

    /**
     * Epoch milliseconds taken when the verify response arrived. CallReceiver measures its
     * 60-second window from this.
     */
    private long time;

    private boolean completed;

    /**
     * @return Unique verification request identifier
     */
    public String getId() {
        return id;
    }

    /**
     * @return The phone number of the request.
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return Registration method defines how code is being delivered.
     */
    public Ixlefen.Method getMethod() {
        return method;
    }

    /**
     * This field is being set by SDK when a registration process is complete (a correct code entered).
     *
     * @return true if verification request been successfully completed
     */
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * @return a time when the verification response was received
     */
    public long getTime() {
        return time;
    }

    public void setMethod(Ixlefen.Method method) {
        this.method = method;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Package-private so that only the api package sets it.
     */
    void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
	    return "IxlefenRequest{" +
			    "id='" + id + '\'' +
			    ", method=" + method +
			    ", number='" + number + '\'' +
			    '}';
    }
}
