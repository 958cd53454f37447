/*
 * Sends COV subscriptions for BACnet proxy points one at a time, at least GAP_MS apart, and
 * tallies how many proxies that want COV are live or pending. A proxy wants COV when its tuning
 * policy name is COV_IP. walkOneExisting scans each device's control points on the network
 * resolved by SupervisorNetworkStore and hands the first due proxy to subscribeOnce. subscribeOnce
 * waits out the gap, subscribes, stamps the time and settles before rechecking.
 * walkOneExistingAsync runs one walk in the background, and the walking flag keeps it to one at a
 * time.
 */
package com.valsarix.connector.bacnet;

import com.tridium.bacnetAws.BBacnetAwsNetwork;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.point.BBacnetPointDeviceExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;

/** Rate-limited COV subscribe for BACnet proxies. */
public final class CovSubscribePacer
{
  /** Minimum gap between COV subscribes (ms). */
  public static final long GAP_MS = 2000L;

  /** Settle after a subscribe before checking whether it went live (ms). */
  public static final long SETTLE_MS = 800L;

  private static final Logger log = Logger.getLogger("com.valsarix.connector.bacnet");

  /**
   * The lock guards lastSubscribeAtMs. waitGap sleeps while holding it, so concurrent subscribers
   * queue up behind each other.
   */
  private static final Object lock = new Object();
  private static final AtomicBoolean walking = new AtomicBoolean(false);
  /**
   * Zero means nothing has been sent yet, so the first subscribe goes out without waiting.
   */
  private static long lastSubscribeAtMs = 0L;
  /**
   * Holds the ord of the proxy tried last. The next walk skips only that proxy, so a proxy that
   * never goes live cannot block the others, and it becomes due again once another proxy has been
   * tried or a walk has found nothing else due.
   */
  private static String lastWalkedOrd = "";
  private static int walkAttempts = 0;
  private static String lastWalkStatus = "";

  private CovSubscribePacer() {}

  /**
   * Holds the outcome of one subscribe. live means COV or a pending subscription was seen, and
   * sent means a subscribe call returned without throwing.
   */
  public static final class Attempt
  {
    public final String status;
    public final boolean live;
    public final boolean sent;

    private Attempt(String status, boolean live, boolean sent)
    {
      this.status = status;
      this.live = live;
      this.sent = sent;
    }

    static Attempt already() { return new Attempt("already_live", true, false); }
    static Attempt live() { return new Attempt("live", true, true); }
    static Attempt sent() { return new Attempt("sent", false, true); }
    static Attempt skipped(String why) { return new Attempt(why, false, false); }
    static Attempt failed(String why)
    {
      // A throwable with a null or empty message still yields the non-empty status "failed".
      return new Attempt(why == null || why.isEmpty() ? "failed" : why, false, false);
    }
  }

  /**
   * A proxy is counted in live or pending but never both, so wanted minus live minus pending gives
   * the proxies with neither.
   */
  public static final class Counts
  {
    public int wanted;
    public int live;
    public int pending;
    public int walkAttempts;
    public String lastWalkStatus = "";
  }

  public static boolean isLive(BBacnetProxyExt proxy)
  {
    if (proxy == null) return false;
    try
    {
      // A pending subscription counts as live, so nothing is resent while a reply is outstanding.
      // Any exception reads as not live.
      return proxy.isCOV() || proxy.isCOVPending();
    }
    catch (Throwable t)
    {
      return false;
    }
  }

  public static boolean wantsCov(BBacnetProxyExt proxy)
  {
    if (proxy == null) return false;
    try
    {
      return ValsarixTuningPolicies.requiresCov(proxy.getTuningPolicyName());
    }
    catch (Throwable t)
    {
      return false;
    }
  }

  /** Subscribe one proxy, paced by GAP_MS. */
  public static Attempt subscribeOnce(BBacnetDevice device, BBacnetProxyExt proxy)
  {
    if (proxy == null) return Attempt.skipped("no_proxy");
    if (isLive(proxy)) return Attempt.already();

    try
    {
      // canAddCov false is only logged; the subscribe still goes ahead, slowed only by the gap.
      if (device != null && !device.canAddCov())
        log.info("CovSubscribePacer: canAddCov=false; still walking slowly");
    }
    catch (Throwable ignored) {}

    // The gap is waited before sending and stamped after. With GAP_MS 2000, if the last stamp was
    // at t=0 and the next call arrives at t=500, it sleeps 1500 ms.
    waitGap();

    boolean sent = false;
    try
    {
      // With a valid device address the device subscribes for the proxy; otherwise the proxy
      // subscribes itself.
      if (device != null && device.isAddressValid())
      {
        device.subscribeCov(proxy);
        sent = true;
      }
      else
      {
        proxy.subscribeCov();
        sent = true;
      }
    }
    catch (Throwable t)
    {
      log.warning("CovSubscribePacer: subscribe failed " + t.getMessage());
      // A failure returns before markNow, so it does not restart the gap timer.
      return Attempt.failed(t.getMessage());
    }

    markNow();
    // The settle sleep runs after the stamp and outside the lock, so every call that sends takes
    // at least 800 ms while another thread can start its gap wait.
    sleepQuiet(SETTLE_MS);

    if (isLive(proxy)) return Attempt.live();
    return sent ? Attempt.sent() : Attempt.skipped("not_sent");
  }

  /**
   * Runs one walk on a daemon thread; does nothing if a walk is already running.
   */
  public static void walkOneExistingAsync()
  {
    // compareAndSet checks and claims the flag in one step, so two concurrent calls cannot start
    // two walks. The finally block clears the flag even when the walk throws.
    if (!walking.compareAndSet(false, true)) return;
    Thread t = new Thread(new Runnable() {
      @Override
      public void run()
      {
        try { CovSubscribePacer.walkOneExisting(); }
        catch (Throwable t) { CovSubscribePacer.log.warning("CovSubscribePacer: walk failed " + t.getMessage()); }
        finally { walking.set(false); }
      }
    }, "valsarix-cov-walk");
    // The thread is a daemon, so a walk in progress does not keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  /**
   * At most one subscribe attempt per call.
   */
  public static int walkOneExisting()
  {
    walkAttempts++;
    lastWalkStatus = "enter";

    // Returns 0 when there is no network, the device list fails or nothing is due. It returns 1
    // only when a subscribe was sent.
    BBacnetAwsNetwork network = SupervisorNetworkStore.resolveExisting(null);
    if (network == null)
    {
      lastWalkStatus = "no_network";
      return 0;
    }

    BBacnetDevice[] devices;
    try
    {
      devices = network.getDeviceList();
    }
    catch (Throwable t)
    {
      lastWalkStatus = "no_devices";
      return 0;
    }
    if (devices == null) return 0;

    for (int i = 0; i < devices.length; i++)
    {
      BBacnetDevice device = devices[i];
      if (device == null) continue;

      BBacnetPointDeviceExt points;
      try
      {
        points = device.getPoints();
      }
      catch (Throwable t)
      {
        continue;
      }
      if (points == null) continue;

      BControlPoint[] kids;
      try
      {
        kids = points.getChildren(BControlPoint.class);
      }
      catch (Throwable t)
      {
        continue;
      }
      if (kids == null) continue;

      for (int j = 0; j < kids.length; j++)
      {
        BControlPoint kid = kids[j];
        if (kid == null) continue;
        if (!(kid.getProxyExt() instanceof BBacnetProxyExt)) continue;
        BBacnetProxyExt proxy = (BBacnetProxyExt) kid.getProxyExt();
        // Only proxies that want COV and are neither subscribed nor pending are due.
        if (!wantsCov(proxy) || isLive(proxy)) continue;

        String ord;
        try
        {
          ord = SupervisorNetworkStore.componentOrd(kid);
        }
        catch (Throwable t)
        {
          // If the ord cannot be built, the point's name is used for the skip check instead.
          ord = kid.getName();
        }
        if (ord != null && ord.equals(lastWalkedOrd)) continue;

        Attempt att = subscribeOnce(device, proxy);
        // This is recorded whatever the outcome, including failure, so the next walk moves past
        // this proxy.
        lastWalkedOrd = ord == null ? "" : ord;
        lastWalkStatus = kid.getName() + ":" + att.status;
        log.info("CovSubscribePacer: walk slot=" + kid.getName()
            + " status=" + att.status + " live=" + att.live);
        // The walk stops at the first due proxy, so covering the whole network takes repeated
        // calls.
        return att.sent ? 1 : 0;
      }
    }

    // Nothing else was due, so the proxy skipped above, if any, is tried again by the next walk.
    lastWalkedOrd = "";
    lastWalkStatus = "none_due";
    return 0;
  }

  public static Counts countExisting()
  {
    Counts c = new Counts();
    c.walkAttempts = walkAttempts;
    c.lastWalkStatus = lastWalkStatus;

    BBacnetAwsNetwork network = SupervisorNetworkStore.resolveExisting(null);
    // Walk statistics are filled in before this check, so they are reported even without a
    // network.
    if (network == null) return c;

    BBacnetDevice[] devices;
    try
    {
      devices = network.getDeviceList();
    }
    catch (Throwable t)
    {
      return c;
    }
    if (devices == null) return c;

    for (int i = 0; i < devices.length; i++)
    {
      BBacnetDevice device = devices[i];
      if (device == null) continue;

      BBacnetPointDeviceExt points;
      try
      {
        points = device.getPoints();
      }
      catch (Throwable t)
      {
        continue;
      }
      if (points == null) continue;

      BControlPoint[] kids;
      try
      {
        kids = points.getChildren(BControlPoint.class);
      }
      catch (Throwable t)
      {
        continue;
      }
      if (kids == null) continue;

      for (int j = 0; j < kids.length; j++)
      {
        BControlPoint kid = kids[j];
        if (kid == null) continue;
        if (!(kid.getProxyExt() instanceof BBacnetProxyExt)) continue;
        BBacnetProxyExt proxy = (BBacnetProxyExt) kid.getProxyExt();
        if (!wantsCov(proxy)) continue;
        c.wanted++;
        try
        {
          // isCOV is checked first, so a proxy reporting both states counts only as live.
          if (proxy.isCOV()) c.live++;
          else if (proxy.isCOVPending()) c.pending++;
        }
        catch (Throwable ignored) {}
      }
    }
    return c;
  }

  private static void waitGap()
  {
    synchronized (lock)
    {
      if (lastSubscribeAtMs <= 0L) return;
      // For example, a stamp 1200 ms ago gives a wait of 800 ms, and a stamp 3000 ms ago gives a
      // negative wait, so no sleep.
      long wait = GAP_MS - (System.currentTimeMillis() - lastSubscribeAtMs);
      if (wait > 0L) sleepQuiet(wait);
    }
  }

  private static void markNow()
  {
    synchronized (lock)
    {
      lastSubscribeAtMs = System.currentTimeMillis();
    }
  }

  private static void sleepQuiet(long ms)
  {
    if (ms <= 0L) return;
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException ie)
    {
      // Restoring the interrupt flag ends the sleep early and lets the caller carry on, so an
      // interrupted gap wait sends sooner.
      Thread.currentThread().interrupt();
    }
  }
}
