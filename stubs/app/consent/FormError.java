// Stand-in for the consent SDK's (UMP) form error: not the vendor's code.
package app.consent;

public class FormError
{
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }
}
