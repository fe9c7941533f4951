/*
 * Sums a quantity per normalized key value over all records, then decides which keys fall under a
 * threshold. validate feeds each record into the in-memory table and never reports an error.
 * optOut, after the superclass's own work, stores a true or false opt-out flag per key through the
 * cache updater, logs the totals and empties the table. conditionValue reads the same table using
 * the key held by the superclass.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtLeastThresholdQuery extends ScanningAtLeastThresholdQuery
{

  private static final Logger LOGGER = LoggerFactory.getLogger( AtLeastThresholdQuery.class );

  private final Map<String, Long> table = new HashMap<>();
  private long optOutCount = 0;
  /**
   * The constructor always replaces this default with the normalizer it is given.
   */
  private KeyNormalizer normalizer = AtLeastThresholdQuery.this::normalize;

  public AtLeastThresholdQuery( XMLEventReader reader,
      String label,
      String quantity,
      String key,
      long threshold,
      ThresholdOptOutRegister.CacheUpdater updater,
      KeyNormalizer keyNormalizer )
  {
    super( reader, label, quantity, key, threshold, updater );
    this.normalizer = keyNormalizer;
  }

  private boolean count( boolean b )
  {
    if (b)
    {
      this.optOutCount++;
    }
    return b;
  }

  @Override
  public boolean optOut()
  {
    boolean result = super.optOut();
    // A key opts out when its sum is strictly below the threshold: with threshold 5, sums 3 and 5
    // store true and false, giving one opt-out and one opt-in.
    this.table.forEach( ( k, value ) -> this.cacheUpdater.store( k, this.count( value < this.threshold ) ) );
    LOGGER.info( "Parsed input for {}@{} opt out {} of {} distinct key values with threshold at {}",
                 this.label,
                 this.quantity,
                 this.optOutCount,
                 this.table.size(),
                 this.threshold );
    long optInCount = this.table.size() - this.optOutCount;
    // Cleared only after the flags are stored and the opt-in count is taken from the table size.
    this.table.clear();
    this.cacheUpdater.optimize( optOutCount, optInCount );
    return result;
  }

  @Override
  protected boolean conditionValue()
  {
    // A key absent from the table counts as 0, so it is below any positive threshold.
    return this.table.getOrDefault( this.cacheUpdater.toCacheKey( this.label, this.quantity, this.key ), 0l ) < this.threshold;
  }

  @Override
  public ValidationDescription validate( PseudonimizationRecordContext pc )
  {
    if (pc.isValueProvided( this.label ) && StringUtils.isNoneBlank( pc.getValue( this.label ) ))
    {
      String key = pc.getValue( this.label );
      long value = 1;
      // The quantity defaults to 1 and stays 1 when the quantity value is missing or fails to
      // parse; a key seen with quantities 3, abc and none sums to 3 + 1 + 1 = 5.
      if (pc.isValueProvided( this.quantityLabel ))
      {
        try
        {
          value = parseLong( pc.getValue( this.quantityLabel ) );
        }
        catch (Exception ignored)
        {
        }
      }
      this.add( this.normalizer.normalize( key ), value );
    }
    return null;
  }

  protected String normalize( String key )
  {
    return key;
  }

  protected long parseLong( String value )
  {
    return Long.parseLong( value );
  }

  private void add( String key, long value )
  {
    String cacheKey = this.cacheUpdater.toCacheKey( this.label, this.quantity, key );
    long before = this.table.getOrDefault( cacheKey, 0l );
    this.table.put( cacheKey, before + value );
  }

  /**
   * Normalize the key value found in the current input set.
   * This can modify the case of the key or do whatever you want.
   * The value must remain consistent over future invocations.
   */
  public interface KeyNormalizer
  {
    String normalize( String key );
  }
}
