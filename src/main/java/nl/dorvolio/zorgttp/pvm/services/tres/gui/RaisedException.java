/*
 * Presents a caught Throwable as a response, with its prefixed message as short text and its class
 * name and message as tooltip.
 */
package nl.dorvolio.zorgttp.pvm.services.tres.gui;

public class RaisedException extends TresResponse 
{
    private Throwable thrown;

    public RaisedException ( Throwable e )
    {
        // leave room for the "Exception: " prefix
        shortLength -= 11;
        thrown = e;        
    }

    @Override
    String asShortText ()
    {
        // This 11-character prefix must match the constructor's shortLength reduction.
        return "Exception: " + ( abbreviate ( thrown.getMessage() ) );
    }

    @Override
    String asToolTipText ()
    {
        String fmt = getText ( "tab.tres.exception.response.tooltip", "%s: %s" );
        // The default pattern uses two arguments, so String.format ignores the localized message
        // unless the looked-up pattern references it.
        return String.format ( fmt,
                thrown.getClass().getSimpleName(),
                thrown.getMessage(),
                thrown.getLocalizedMessage() );
    }
}
