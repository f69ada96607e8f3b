package cn.gardario.oraleval.sdk;

interface RecognitionListener {
    /**
     * Call the callback function when recognition error ocurred. The error
     * code is defined in JniOralEvalClient.java
     */
    public void onRecognitionError(int error);

    /**
     * Call the callback function when recognition has been canceled by user.
     */
    public void onRecognitionCanceled();

    /**
     * Call the callback function with final recognition result.
     */
    public void onRecognitionResult(String result);

    /**
     * Call the callback function to notify that recognition has been stopped.
     */
    public void onRecognitionStopped();

    /**
     * Call the callback function to get intermediate results during
     * recognition.
     */
    public void onRecognitionPartial(String partial);
}
