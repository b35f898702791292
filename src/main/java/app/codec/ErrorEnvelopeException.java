/*
 * Carries a decoded error envelope as an unchecked exception: the message becomes the
 * RuntimeException message, while code and details stay as public fields.
 */
package app.codec;

/**
 * An error result decoded from an envelope: the error code, message and details sent by the other side.
 */
public class ErrorEnvelopeException extends RuntimeException {
    public final String code;
    public final Object details;

    public ErrorEnvelopeException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
