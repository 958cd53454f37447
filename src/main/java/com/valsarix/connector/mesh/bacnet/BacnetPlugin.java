/*
 * Relays a BACnet/IP tunnel between a Mesh WebSocket endpoint and a local UDP socket, driven by
 * JSON plugin commands. command answers "probe" with a hello. On "open" it creates at most one
 * Session, which connects the WebSocket on a daemon thread. The server's first text message binds
 * UDP and creates a BacnetPolicy that filters traffic in both directions, while a one-second
 * watchdog enforces the pairing deadline and LAN checks. Every failure path ends in Session.close,
 * which tears everything down and frees the plugin's active slot.
 */
package com.valsarix.connector.mesh.bacnet;

import com.valsarix.connector.util.SimpleJson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocketImpl;

/** Strict feature-scoped coordinator for native BACnet/IP relay in MeshCentral. */
public final class BacnetPlugin {
    private final Control control;
    /**
     * active is the single running session, guarded by the plugin monitor. Once closed is true,
     * later opens are refused. traceWindow and traceCount drive the trace rate limit.
     */
    private Session active; private boolean closed; private long traceWindow = System.nanoTime(); private int traceCount;

    /**
     * When current returns false, commands are dropped, traces are suppressed and the watchdog
     * closes the session.
     */
    public interface Control {
        boolean current();
        URI uri();
        byte[] tlsHash();
        void send(String json);
        void prepareTls(BacnetWebSocketClient socket);
    }
    public BacnetPlugin(Control control){this.control=control;}

    /**
     * Malformed JSON, another action or plugin name, and unknown commands are ignored without any
     * reply.
     */
    public void command(String json) {
        if (!control.current()) return;
        Map<String,Object> cmd; try { cmd = BacnetJson.parse(json); } catch (IllegalArgumentException e) { return; }
        if (!"plugin".equals(BacnetJson.string(cmd,"action")) || !"bmsbacnet".equals(BacnetJson.string(cmd,"plugin"))) return;
        String command = BacnetJson.string(cmd,"command");
        if ("probe".equals(command)) {
            // The nonce must be 64 lowercase hex characters. It is echoed back, and tlsIdentity
            // only reports whether the TLS hash is 48 bytes long.
            String nonce = BacnetJson.string(cmd,"nonce"); if (!hex(nonce,64)) return;
            byte[] identity = control.tlsHash();
            control.send(SimpleJson.object().put("action","plugin").put("plugin","bmsbacnet").put("command","hello").put("version",BacnetFrame.VERSION).put("nonce",nonce).put("directLan",true).put("tlsIdentity",identity!=null&&identity.length==48).build());
        } else if ("open".equals(command)) {
            String ticket=BacnetJson.string(cmd,"ticket"),trace=BacnetJson.string(cmd,"traceid");
            // version must be the Integer 3, ticket 64 and traceid 32 lowercase hex characters,
            // otherwise the open is dropped untraced.
            if(!Integer.valueOf(BacnetFrame.VERSION).equals(BacnetJson.integer(cmd,"version"))||!hex(ticket,64)||!hex(trace,32)) return;
            trace(trace,"agent_command_received","code","Received");
            Session session;
            // Checking and claiming the active slot under one lock keeps two concurrent opens from
            // both starting a session.
            synchronized(this){
                if(closed || !control.current()) return;
                if(active!=null){trace(trace,"agent_tunnel_error","code","Busy");return;}
                try{session=new Session(endpoint(control.uri()),ticket,trace,control.tlsHash());}catch(IllegalArgumentException e){trace(trace,"agent_tunnel_error","code","InvalidConfiguredOriginOrIdentity");return;}
                active=session;
            }
            session.start();
        }
    }
    /**
     * closed is set before active is read, so a racing open either sees closed or has already
     * stored a session that gets closed here.
     */
    public void close(){Session local;synchronized(this){closed=true;local=active;}if(local!=null)local.close();}

    static URI endpoint(URI uri){if(uri==null||!"wss".equalsIgnoreCase(uri.getScheme())||uri.getHost()==null||uri.getRawUserInfo()!=null||uri.getRawFragment()!=null||uri.getRawPath()==null||!uri.getRawPath().endsWith("/agent.ashx"))throw new IllegalArgumentException("Invalid configured Mesh origin");String p=uri.getRawPath();return URI.create("wss://"+uri.getRawAuthority()+p.substring(0,p.length()-"agent.ashx".length())+"bmsbacnet.ashx");}
    private static boolean hex(String s,int n){return s!=null&&s.length()==n&&s.matches("[a-f0-9]+");}
    /**
     * At most 20 traces are sent per one-second window, shared by all sessions. Integer values
     * stay numeric and anything else is stringified. Send failures are swallowed, so tracing never
     * breaks its caller.
     */
    private synchronized void trace(String id,String stage,String key,Object value){if(!control.current())return;long now=System.nanoTime();if(now-traceWindow>=TimeUnit.SECONDS.toNanos(1)){traceWindow=now;traceCount=0;}if(traceCount++>=20)return;SimpleJson.Builder b=SimpleJson.object().put("action","plugin").put("plugin","bmsbacnet").put("command","trace").put("traceid",id).put("stage",stage).put("remoteUtc",System.currentTimeMillis());if(value instanceof Integer)b.put(key,((Integer)value).intValue());else b.put(key,String.valueOf(value));try{control.send(b.build());}catch(RuntimeException ignore){}}
    /**
     * Network and thread work runs with this class's permissions rather than the caller's.
     */
    private static void privileged(Runnable r){AccessController.doPrivileged((PrivilegedAction<Void>)()->{r.run();return null;});}
    private static Thread daemon(String n,Runnable r){Thread t=new Thread(()->privileged(r),n);t.setDaemon(true);return t;}
    private static long monotonicMillis(){return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());}

    /**
     * The message is always CODE, which text forwards to lanFail.
     */
    private static final class SetupFailure extends IllegalStateException {
        static final String CODE = "BindingOrEndpointError";
        SetupFailure(Throwable cause) { super(CODE, cause); }
    }

    private final class Session implements BacnetWebSocketClient.Listener, BacnetPolicy.Io {
        /**
         * pairDeadline gives the binding message 15 seconds from construction. lanCheck is the
         * next time a direct LAN binding is re-verified. ended is set once, by close.
         */
        private final String traceid; private final BacnetWebSocketClient socket; private final long pairDeadline=monotonicMillis()+15000; private volatile long lanCheck; private volatile BacnetLan.Config lan; private volatile BacnetPolicy policy; private DatagramSocket udp; private ScheduledExecutorService timer; private volatile boolean ended,udpReleased;
        Session(URI u,String ticket,String trace,byte[] identity){traceid=trace;socket=new BacnetWebSocketClient(u,ticket,identity,this);}
        void start(){
            try{
                privileged(()->{
                    // Each tick closes the session when control is no longer current and fails it
                    // with PairingTimeout when it is still unbound past the deadline. Otherwise it
                    // ticks the policy and re-verifies direct LAN interfaces every 5 seconds.
                    // Exceptions are caught because one escaping a scheduleAtFixedRate task would
                    // cancel all later runs.
                    synchronized(this){if(ended)return;timer=Executors.newSingleThreadScheduledExecutor(r->daemon("MeshBACnet-watchdog",r));timer.scheduleAtFixedRate(()->{try{if(ended)return;if(!control.current()){close();return;}BacnetPolicy p=policy;if(p==null){if(monotonicMillis()>=pairDeadline)fail("PairingTimeout");return;}p.tick();BacnetLan.Config c=lan;if(c!=null&&monotonicMillis()>=lanCheck){lanCheck=monotonicMillis()+5000;BacnetLan.verify(c,BacnetLan.interfaces());}}catch(BacnetLan.Failure e){lanFail(e.getMessage());}catch(RuntimeException e){fail("EndpointError");}},1,1,TimeUnit.SECONDS);}
                    // The recheck under the lock prevents connecting a session that was closed
                    // while TLS was being prepared.
                    daemon("MeshBACnet-connect",()->{try{if(ended)return;BacnetPlugin.this.trace(traceid,"agent_tunnel_accepted","code","TlsRequestStarting");control.prepareTls(socket);synchronized(this){if(ended||!control.current()){disposeSocket();return;}socket.connect();}}catch(RuntimeException e){fail("HttpOrTlsError");}}).start();
                });
            }catch(RuntimeException e){fail("RequestSetupError");}
        }
        public void opened(){BacnetPlugin.this.trace(traceid,"agent_ws_open","code","Upgraded");}
        /**
         * The binding must carry bacnet equal to 3 and the trace id of the open. LAN and setup
         * failures reach lanFail with their own codes.
         */
        public void text(String m){try{Map<String,Object> bind=BacnetJson.parse(m);if(!Integer.valueOf(BacnetFrame.VERSION).equals(BacnetJson.integer(bind,"bacnet"))||!traceid.equals(BacnetJson.string(bind,"traceid")))throw new IllegalArgumentException("Invalid binding");BacnetLan.Config c=BacnetLan.configuration(bind);privileged(()->bind(c));}catch(BacnetLan.Failure|SetupFailure e){lanFail(e.getMessage());}catch(RuntimeException e){fail("BindingOrEndpointError");}}
        /**
         * Only one binding is accepted, and only before the deadline. Direct mode binds the
         * configured port without address reuse, so a port already in use yields
         * LanPortUnavailable. Direct mode also enables broadcast and hands the LAN config to the
         * policy. Otherwise an ephemeral port is used. ready and the receive thread start outside
         * the lock.
         */
        private void bind(BacnetLan.Config c){BacnetPolicy p;synchronized(this){if(ended)return;if(policy!=null||!control.current()||monotonicMillis()>=pairDeadline)throw new IllegalStateException("Unexpected binding");if(c.direct)BacnetLan.verify(c,BacnetLan.interfaces());try{DatagramSocket s=new DatagramSocket(null);udp=s;if(c.direct){s.setReuseAddress(false);try{s.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[4]),c.port));}catch(IOException e){throw new BacnetLan.Failure(BacnetLan.PORT,e);}s.setBroadcast(true);lan=c;lanCheck=monotonicMillis()+5000;p=new BacnetPolicy(this,c.address,c.port,s.getLocalPort(),BacnetPlugin::monotonicMillis,c);}else{s.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[4]),0));p=new BacnetPolicy(this,c.address,c.port,s.getLocalPort(),BacnetPlugin::monotonicMillis);}policy=p;}catch(IOException e){throw new SetupFailure(e);}}if(ended)return;p.ready();daemon("MeshBACnet-udp",this::receive).start();}
        /**
         * An accepted frame is forwarded, and the session then closes if control(6) holds. A frame
         * that arrives before binding or is rejected fails the session.
         */
        public void binary(ByteBuffer bytes){privileged(()->{try{BacnetPolicy p=policy;if(ended)return;BacnetFrame f=BacnetFrame.decode(bytes);if(p!=null&&p.send(f)){if(f.control(6))close();}else{if(p!=null)p.reject();fail("FrameOrPolicyRejected");}}catch(RuntimeException e){fail("EndpointError");}});}
        /**
         * The buffer is one byte over the 8192 limit, so an oversized datagram is detected and
         * skipped rather than silently truncated. An error after closeUdp has released the socket
         * ends the loop quietly.
         */
        private void receive(){DatagramSocket s;synchronized(this){s=udp;}if(s==null)return;byte[]b=new byte[BacnetFrame.MAX_PAYLOAD+1];while(!ended&&!s.isClosed()){try{DatagramPacket p=new DatagramPacket(b,b.length);s.receive(p);if(p.getLength()>BacnetFrame.MAX_PAYLOAD)continue;byte[]d=new byte[p.getLength()];System.arraycopy(b,0,d,0,d.length);policy.receive(d,p.getAddress().getHostAddress(),p.getPort());}catch(IOException|RuntimeException e){if(!ended&&!udpReleased)fail("UdpEndpointError");break;}}}
        public void disconnected(){close();}public void shutdown(){close();}
        public void udp(byte[] frame,String ip,int port){privileged(()->{try{DatagramSocket s;synchronized(this){s=udp;}if(s==null||s.isClosed())throw new IOException("UDP closed");s.send(new DatagramPacket(frame,frame.length,InetAddress.getByAddress(BacnetFrame.ipv4(ip)),port));}catch(IOException e){throw new IllegalStateException("UDP send failed",e);}});}
        public void frame(byte[] frame){privileged(()->socket.writeBounded(frame));}
        public void trace(String stage,String key,int value){BacnetPlugin.this.trace(traceid,stage,key,value);}public void closeUdp(){privileged(()->{DatagramSocket s;synchronized(this){s=udp;udp=null;udpReleased=true;}if(s!=null)s.close();});}
        /**
         * Codes that BacnetLan.code does not accept become BindingOrEndpointError before they are
         * sent to the peer and traced.
         */
        private void lanFail(String code){String c=BacnetLan.code(code)?code:"BindingOrEndpointError";if(!ended){try{privileged(()->socket.writeBounded(BacnetFrame.encode(4,"0.0.0.0",0,c.getBytes(StandardCharsets.US_ASCII))));}catch(RuntimeException ignore){}BacnetPlugin.this.trace(traceid,"agent_tunnel_error","code",c);}close(true);}
        private void fail(String code){if(!ended)BacnetPlugin.this.trace(traceid,"agent_tunnel_error","code",code);close();}void close(){close(false);}
        /**
         * Only the first call proceeds. Teardown order is policy, UDP, the optional
         * acknowledgement frame, the WebSocket close handshake, and then forced disposal 250 ms
         * later on the timer. Disposal happens immediately if there is no timer or scheduling
         * fails. A delayed task still runs after shutdown by default.
         */
        private void close(boolean ack){BacnetPolicy p;ScheduledExecutorService t;synchronized(this){if(ended)return;ended=true;p=policy;t=timer;timer=null;}try{privileged(()->{try{if(p!=null)p.close();}catch(RuntimeException ignore){}finally{closeUdp();if(ack){retire();try{socket.writeBounded(BacnetFrame.encode(7,"0.0.0.0",0,new byte[0]));}catch(RuntimeException ignore){}}try{socket.beginClose();}catch(RuntimeException ignore){}if(t!=null){try{t.schedule(()->privileged(this::disposeSocket),250,TimeUnit.MILLISECONDS);}catch(RuntimeException e){disposeSocket();}finally{t.shutdown();}}else disposeSocket();}});}finally{if(udpReleased)retire();}}
        /**
         * active is cleared only if it still points at this session, so a newer session is never
         * dropped.
         */
        private void retire(){synchronized(BacnetPlugin.this){if(active==this)active=null;}}
        /**
         * Discards queued outgoing frames after closing the raw socket and the connection with
         * status 1000.
         */
        private void disposeSocket(){try{if(socket.getSocket()!=null)socket.getSocket().close();}catch(IOException ignore){}socket.closeConnection(1000,"BACnet endpoint closed");((WebSocketImpl)socket.getConnection()).outQueue.clear();}
    }
}
