/*
 * Unchecked exception the SDK throws, for example when a BluetoothKit method is called before
 * init().
 */
package app.exception;

/**
 * SDK Runtime Exception
 *
 */
public class SdkException extends RuntimeException{

    public SdkException(String message) {
        super(message);
    }

}
