/*
 * Runs a manual BACnet device discovery and applies the discovered addresses and device info only
 * to devices that already exist, looked up by instance number through SupervisorNetworkStore; it
 * never creates devices. bindExisting drives the whole sequence on the caller's thread, blocking
 * in sleep loops for about 4 seconds of readiness polling and then for the job's wait time plus 15
 * seconds. Each failure is returned as a Result carrying a short summary code instead of an
 * exception, and every successfully updated device is pinged once.
 */
package com.valsarix.connector.bacnet;

import com.tridium.bacnet.datatypes.BDeviceDiscoveryConfig;
import com.tridium.bacnet.job.BDiscoveryDevice;
import com.tridium.bacnetAws.BBacnetAwsNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * 手动“设备发现”。
 *
 * 提交 network.doSubmitDeviceManagerJob(BDeviceDiscoveryConfig) 并等待任务完成，然后只把发现结果
 * 写入已存在的设备。指定目标实例时发现范围限制为该实例；使用新建的发现配置。
 */
public final class BacnetWhoIsBinder {
  private static final Logger log = Logger.getLogger("com.valsarix.connector.bacnet");
  /** 发现配置未给出等待响应时间时使用的默认值（秒）。 */
  private static final int DEFAULT_WAIT_SEC = 8;

  /** 一次手动发现的结果。 */
  public static final class Result {
    /**
     * networkReady is false only for a missing or not-ready network; discovered counts every entry
     * the job returned, including ones the instance filter later skips.
     */
    public final boolean networkReady;
    public final String jobState;
    public final int discovered;
    public final int bound;
    /**
     * True only when a filter above zero was given and that exact instance was updated.
     */
    public final boolean boundTarget;
    public final String summary;

    Result(boolean networkReady, String jobState, int discovered, int bound, boolean boundTarget, String summary) {
      this.networkReady = networkReady;
      // Null texts are stored as empty strings, so callers can read the fields without null
      // checks.
      this.jobState = jobState == null ? "" : jobState;
      this.discovered = discovered;
      this.bound = bound;
      this.boundTarget = boundTarget;
      this.summary = summary == null ? "" : summary;
    }
  }
    /** 禁止工具类实例化。 */
private BacnetWhoIsBinder() {}

  /**
   * 手动“发现”。
   *
   * 1) 等网络就绪；2) 提交发现任务；3) 等任务跑完；4) 读任务中的设备发现结果，把地址和
   * MaxApduLengthAccepted/SegmentationSupported/VendorId 经 updateDeviceInfo 写入已存在的设备；
   * 5) 对写入成功的设备 ping 一次。
   *
   * @param network       BACnet 网络。
   * @param instanceFilter 目标实例号（>0 只关注它）；0 表示全部。
   * @return 结果汇总。
   */
  public static Result bindExisting(BBacnetAwsNetwork network, int instanceFilter) {
    if (network == null) return new Result(false, "", 0, 0, false, "no_network");

    // 1) 等网络就绪。
    waitUntilReady(network);
    // Readiness is checked again because waitUntilReady returns silently on timeout or error.
    boolean ready = false;
    try { ready = network.isNetworkReady(); } catch (Throwable ignored) {}
    if (!ready) return new Result(false, "", 0, 0, false, "network_not_ready");

    // 2) 启动发现任务；指定目标实例时把范围限制为该实例。
    BDeviceDiscoveryConfig cfg = new BDeviceDiscoveryConfig();
    // Setting the low and high limits to the same instance limits the discovery to that one
    // device; zero or a negative value keeps the new config's default range.
    if (instanceFilter > 0) {
      cfg.setDeviceLowLimit(instanceFilter);
      cfg.setDeviceHighLimit(instanceFilter);
    }
    // Only a non-positive default is replaced, so a config default above zero is kept.
    if (cfg.getWaitResponseTime() <= 0) cfg.setWaitResponseTime(DEFAULT_WAIT_SEC);
    BOrd jobOrd;
    try {
      jobOrd = network.doSubmitDeviceManagerJob(cfg, null);
    } catch (Throwable t) {
      log.log(Level.WARNING, "BacnetWhoIsBinder: submit Discover failed", t);
      // networkReady is true here because the readiness check has already passed.
      return new Result(true, "", 0, 0, false, "submit_failed:" + t.getMessage());
    }
    if (jobOrd == null) return new Result(true, "", 0, 0, false, "submit_null_fatal_fault");
    BJob job = resolveJob(jobOrd, network);
    if (job == null) return new Result(true, "", 0, 0, false, "job_unresolved " + jobOrd);

    // 3) 等任务跑完（最多等待响应时间 + 15 秒）。
    int waitSec = cfg.getWaitResponseTime() > 0 ? cfg.getWaitResponseTime() : DEFAULT_WAIT_SEC;
    waitForJob(job, waitSec + 15);

    // The state and results are read even after a timeout, so a job that is still running can give
    // partial discoveries and a non-final state.
    String stateName = jobStateName(job);
    List<BDiscoveryDevice> found = readDiscoveries(job);
    int bound = 0;
    boolean boundTarget = false;
    // 4) 写入已存在的设备。
    for (int i = 0; i < found.size(); i++) {
      BDiscoveryDevice disc = found.get(i);
      if (disc == null || disc.getObjectId() == null) continue;
      int inst = disc.getObjectId().getInstanceNumber();
      // The filter is applied again in case the job returns devices outside the requested range.
      if (instanceFilter > 0 && inst != instanceFilter) continue;
      BBacnetDevice device = SupervisorNetworkStore.lookupDevice(network, inst);
      if (device == null) continue;
      // A device counts as bound, and is pinged, only if applyLearned reports success.
      if (applyLearned(device, disc)) {
        bound++;
        if (instanceFilter > 0 && inst == instanceFilter) boundTarget = true;
        // 5) 写入后立即 ping 设备。
        ping(device);
      }
    }
    // With filter 1200, three discoveries and one bound device, the summary ends with
    // "discovered=3 bound=1 target=1200".
    String summary = "whois job=" + stateName + " discovered=" + found.size() + " bound=" + bound
        + (instanceFilter > 0 ? " target=" + instanceFilter : "");
    log.info("BacnetWhoIsBinder: " + summary);
    return new Result(true, stateName, found.size(), bound, boundTarget, summary);
  }

  /** 把发现得到的地址/属性写入设备；整体失败时只退回写地址。 */
  private static boolean applyLearned(BBacnetDevice device, BDiscoveryDevice disc) {
    BBacnetAddress addr = disc.getAddress();
    // Without an address nothing is written and the device is not counted.
    if (addr == null) return false;
    try {
      // 地址类型为 0 或 4 时改写为 2。
      if (addr.getAddressType() == 0 || addr.getAddressType() == 4) {
        // This changes the discovered address object itself, which is then both set on the device
        // and passed to updateDeviceInfo.
        addr.setAddressType(2);
      }
      device.setAddress(addr);
      device.checkAddress();
      BBacnetObjectIdentifier oid = disc.getObjectId();
      // The caller has already skipped discoveries without an object id, so this branch always
      // runs when called from bindExisting.
      if (oid != null) {
        device.updateDeviceInfo(
            oid,
            addr,
            disc.getMaxApduLengthAccepted(),
            disc.getSegmentationSupported(),
            disc.getVendorId(),
            null);
      }
      return true;
    } catch (Throwable t) {
      try {
        device.setAddress(addr);
        return true;
      } catch (Throwable ignored) {
        log.log(Level.WARNING, "BacnetWhoIsBinder: apply address failed", t);
        return false;
      }
    }
  }
    /** 先调用 doPing，失败时退回 ping。 */
private static void ping(BBacnetDevice device) {
    // Every ping error is swallowed, so the ping result never changes the returned counts.
    try { device.doPing(); } catch (Throwable t1) {
      try { device.ping(); } catch (Throwable ignored) {}
    }
  }
  /** 轮询直到网络标记 ready（或约 4 秒超时）。 */
  private static void waitUntilReady(BBacnetAwsNetwork network) {
    // Ten polls 400 ms apart give about 4 seconds; an exception from the ready check ends the wait
    // at once, and an interrupt ends it with the interrupt flag restored.
    for (int i = 0; i < 10; i++) {
      try { if (network.isNetworkReady()) return; } catch (Throwable ignored) { return; }
      try { Thread.sleep(400L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
    }
  }

  /** 把任务 ord 解析成 BJob：先直接解析，不行再以网络为基准解析。 */
  private static BJob resolveJob(BOrd jobOrd, BBacnetAwsNetwork network) {
    BObject resolved = null;
    // The ord is resolved on its own first, and resolution relative to the network is tried only
    // if that does not give a job.
    try { resolved = jobOrd.get(); } catch (Throwable ignored) {}
    if (!(resolved instanceof BJob)) {
      try { resolved = jobOrd.get(network); } catch (Throwable ignored) { return null; }
    }
    return resolved instanceof BJob ? (BJob) resolved : null;
  }

  /** 轮询任务 alive 标志直到完成/超时（不修改任务本身）。 */
  private static void waitForJob(BJob job, int timeoutSec) {
    // The timeout is at least 5 seconds and the job is polled every 200 ms; when the deadline
    // passes the job is left running.
    long deadline = System.currentTimeMillis() + Math.max(5, timeoutSec) * 1000L;
    while (job.isAlive() && System.currentTimeMillis() < deadline) {
      try { Thread.sleep(200L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
    }
  }

  private static String jobStateName(BJob job) {
    try {
      BJobState js = job.getJobState();
      // A null state becomes an empty string, and so does any failure to read it.
      return js == null ? "" : String.valueOf(js);
    } catch (Throwable t) {
      return "";
    }
  }

  /** 遍历任务属性里所有 BDiscoveryDevice。 */
  private static List<BDiscoveryDevice> readDiscoveries(BJob job) {
    List<BDiscoveryDevice> out = new ArrayList<BDiscoveryDevice>();
    try {
      // Only Property slots whose values are discovery devices are collected; if reading fails
      // partway, the entries gathered so far are still returned.
      SlotCursor cur = job.getProperties();
      while (cur.next()) {
        Object slot = cur.get();
        if (!(slot instanceof Property)) continue;
        BValue v = job.get((Property) slot);
        if (v instanceof BDiscoveryDevice) out.add((BDiscoveryDevice) v);
      }
    } catch (Throwable t) {
      log.log(Level.WARNING, "BacnetWhoIsBinder: read Discover results failed", t);
    }
    return out;
  }
}
