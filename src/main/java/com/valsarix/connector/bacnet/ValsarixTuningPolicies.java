/*
 * Maps a BACnet object-class abbreviation to one of three tuning policy names, and makes sure
 * those three policies exist in a tuning policy map. Binary and multistate classes get the COV
 * policy, analog inputs and outputs get the fast poll policy, and every other class gets the slow
 * one. ensureApprovedPolicies finds each policy by name and creates only the missing ones, then
 * reports which of the three it created.
 */
package com.valsarix.connector.bacnet;

import java.util.Locale;
import java.util.logging.Logger;

import javax.baja.bacnet.point.BBacnetTuningPolicy;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BRelTime;

public final class ValsarixTuningPolicies
{
  /**
   * These names are also the names under which policies are added and looked up, so renaming one
   * makes an existing map look incomplete and causes a new policy to be created.
   */
  public static final String COV_IP = "COV_IP";
  public static final String FAST   = "FAST";
  public static final String SLOW   = "SLOW";

  private static final Logger log = Logger.getLogger("com.valsarix.connector.bacnet");

  private ValsarixTuningPolicies() {}

  public static String policyForObjectClass(String objectClass)
  {
    // Null becomes an empty string, so null, blank and unrecognised classes all fall through to
    // SLOW. Trimming and upper-casing in the root locale let " bi " match "BI".
    String c = objectClass == null ? "" : objectClass.trim().toUpperCase(Locale.ROOT);
    // Both multistate spellings are accepted, so "MV" and "MSV" each yield COV_IP.
    if ("BI".equals(c) || "BO".equals(c) || "BV".equals(c)
        || "MI".equals(c) || "MO".equals(c) || "MV".equals(c)
        || "MSI".equals(c) || "MSO".equals(c) || "MSV".equals(c))
      return COV_IP;
    if ("AI".equals(c) || "AO".equals(c))
      return FAST;
    return SLOW;
  }

  /**
   * The match is exact and case-sensitive: null, "cov_ip" or any other name returns false.
   */
  public static boolean requiresCov(String policyName)
  {
    return COV_IP.equals(policyName);
  }

  /**
   * Idempotent. Ensures COV_IP, FAST, SLOW exist. Never deletes other policies.
   */
  public static String ensureApprovedPolicies(BTuningPolicyMap map)
  {
    if (map == null) throw new IllegalStateException("tuning policy map unavailable");
    // COV_IP gets normal polling and a COV lifetime of 60, while FAST and SLOW get fast and slow
    // polling with COV off. Order matters because a failure in one call stops the later ones.
    boolean createdCov = ensureOne(map, COV_IP, true,  BPollFrequency.normal, 60);
    boolean createdFast = ensureOne(map, FAST,   false, BPollFrequency.fast,   15);
    boolean createdSlow = ensureOne(map, SLOW,   false, BPollFrequency.slow,   15);
    // For example, when only SLOW was missing the result is "created_cov=false created_fast=false
    // created_slow=true".
    return "created_cov=" + createdCov + " created_fast=" + createdFast + " created_slow=" + createdSlow;
  }

  /**
   * Returns true only when a new policy was added. A present policy yields false even when its
   * useCov flag was repaired.
   */
  private static boolean ensureOne(BTuningPolicyMap map,
                                   String name,
                                   boolean useCov,
                                   BPollFrequency freq,
                                   int covLifetime)
  {
    BTuningPolicy existing = findByName(map, name);
    if (existing != null)
    {
      // A same-named policy of another type is not replaced. It aborts the whole ensure call, so
      // policies later in the order go unchecked.
      if (!(existing instanceof BBacnetTuningPolicy))
        throw new IllegalStateException(name + " is not a BacnetTuningPolicy");
      // An existing policy is only repaired for the useCov flag; all other
      // fields are left untouched.
      BBacnetTuningPolicy bac = (BBacnetTuningPolicy) existing;
      // Repair only turns COV on: a FAST or SLOW policy found with useCov true is left alone.
      if (useCov && !bac.getUseCov())
      {
        bac.setUseCov(true);
        log.info("ValsarixTuningPolicies: repaired " + name + " useCov=true");
      }
      else
      {
        log.info("ValsarixTuningPolicies: " + name + " already present — not overwritten");
      }
      return false;
    }

    // New policies start with confirmed COV, COV-on-property, unsolicited COV and every write-on
    // trigger off, and with zero minimum write, maximum write and stale times.
    BBacnetTuningPolicy p = new BBacnetTuningPolicy();
    p.setPollFrequency(freq);
    p.setUseCov(useCov);
    p.setUseConfirmedCov(false);
    p.setCovSubscriptionLifetime(covLifetime);
    p.setUseCovProperty(false);
    p.setUseConfirmedCovProperty(false);
    p.setCovPropertyIncrement(1.0d);
    p.setCovPropertySubscriptionLifetime(15);
    p.setAcceptUnsolicitedCov(false);
    p.setWriteOnStart(false);
    p.setWriteOnUp(false);
    p.setWriteOnEnabled(false);
    p.setMinWriteTime(BRelTime.make(0L));
    p.setMaxWriteTime(BRelTime.make(0L));
    p.setStaleTime(BRelTime.make(0L));

    map.add(name, p);
    log.info("ValsarixTuningPolicies: created " + name);
    return true;
  }

  private static BTuningPolicy findByName(BTuningPolicyMap map, String name)
  {
    // The scan compares each policy's name and returns the first match. Null entries are skipped,
    // and a null array counts as not found.
    BTuningPolicy[] policies = map.getPolicies();
    if (policies == null) return null;
    for (int i = 0; i < policies.length; i++)
    {
      if (policies[i] != null && name.equals(policies[i].getName()))
        return policies[i];
    }
    return null;
  }
}
