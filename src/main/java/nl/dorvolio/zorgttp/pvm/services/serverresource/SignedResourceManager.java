/*
 * Variant of ResourceManager for resources whose content is signed but not encrypted: streams are
 * wrapped in CmsSignedInputStream, and the protection type "zorgttp:signed" is recorded so
 * fromCache takes the wrapping path. When enabled, both signer hooks pass the signer to a
 * SignerValidator, against a fixed file rather than any file given.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.zorgttp.core.crypto.impl.CmsSecuredStreamException;
import nl.zorgttp.core.crypto.impl.CmsSignedInputStream;

/**
 * Same function as parent class but for resources with signed content.
 */
public class SignedResourceManager extends ResourceManager
{
  /**
   * Passed to the validator by both overloads in place of the file argument.
   */
  private static final File FILE = new File("zorgttp_server_resource.bin");
  private SignerValidator signerValidator;
  /**
   * While false both hooks return null; when true, signerValidator must be set.
   */
  private boolean signerValidationEnabled = false;
  private int codeSignerInvalid = 5019;
  private boolean signerInvalidFatal = true;

  @Override
  protected String validateSigner(Certificate signer, File file, String resourceTitle)
  {
    if (signerValidationEnabled)
      return signerValidator.validate(signer, FILE);
    return null;
  }

  @Override
  protected ValidationDescription validateSigner(Certificate signer, ValidationDescriptionFactory factory, String resourceTitle)
  {
    if (signerValidationEnabled)
    {
      String msg = signerValidator.validate(signer, FILE);
      if (msg != null)
        return factory.create(codeSignerInvalid, "", msg, "", "", signerInvalidFatal, resourceTitle);
    }
    return null;
  }

  /**
   * Default constructor.
   */
  public SignedResourceManager()
  {
    // Written into the cache properties by downloadData and read back by fromCache.
    protectionType = "zorgttp:signed";
  }

  @SuppressWarnings("resource")
  @Override
  protected InputStream wrapWithDecryption(InputStream rawStream) throws IOException
  {
    try
    {
      return new CmsSignedInputStream(rawStream);
    }
    catch (CmsSecuredStreamException e)
    {
      // Closes the raw stream so a failed wrap leaves no open file.
      rawStream.close();
      throw e;
    }
  }

  public void setSignerValidator(SignerValidator signerValidator)
  {
    this.signerValidator = signerValidator;
  }

  public void setSignerValidationEnabled(boolean signerValidationEnabled)
  {
    this.signerValidationEnabled = signerValidationEnabled;
  }

  public void setCodeSignerInvalid(int codeSignerInvalid)
  {
    this.codeSignerInvalid = codeSignerInvalid;
  }

  public void setSignerInvalidFatal(boolean signerInvalidFatal)
  {
    this.signerInvalidFatal = signerInvalidFatal;
  }
}
