package nl.dorvolio.zorgttp.pvm.services.serverresource;

/**
 * A Runtime exception that is thrown when a header (Mediq) element cannot be found.
 */
public class HeaderNotFoundException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Default constructor.
   */
  public HeaderNotFoundException()
  {
    // The message names the 'mediq' element whatever header was actually missing, so callers
    // cannot tell headers apart by message.
    super("Header element 'mediq' not found.");
  }
}
