/*
 * Fetches an http or https URL and returns a Result with status, MIME type, a few copied headers
 * and a body stream, or a plain-text error Result. get follows redirects itself, forwards a
 * limited Range header and unwraps gzip. Each open connection is kept in a shared set until its
 * body is closed or the proxy is closed. Successful HLS playlists are read whole and rewritten so
 * their URIs point back at /api/public/proxy.
 */
package com.rallavio.iptv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class ProviderProxy implements AutoCloseable {
  /**
   * Connections opened by get and not yet released; release removes entries, and close disconnects
   * whatever remains.
   */
  private final Set<HttpURLConnection> active = Collections.synchronizedSet(new HashSet<>());

  /**
   * Any scheme other than http or https becomes an IOException, so such URLs never reach
   * openConnection.
   */
  static java.net.URL httpUrl(String value) throws IOException {
    java.net.URL u = new java.net.URL(value); String s=u.getProtocol();
    if (!s.equals("http") && !s.equals("https")) throw new IOException("Unsupported protocol");
    return u;
  }
  private void release(HttpURLConnection c) { active.remove(c); c.disconnect(); }

  public Result get(String target, String range) {
    HttpURLConnection conn=null; java.net.URL url;
    try { url=httpUrl(target); } catch(Exception e) { return error(502,"Unable to connect to the provider. Check the server address, internet connection, and any required VPN."); }
    try {
      for(int i=0;;i++) {
        if(i>5) return error(502,"Unable to follow the provider response.");
        conn=(HttpURLConnection)url.openConnection(); active.add(conn);
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000); conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false); conn.setRequestProperty("User-Agent","VLC/3.0.18 LibVLC/3.0.18"); conn.setRequestProperty("Accept-Encoding","identity");
        // Only ranges made of digits, commas and hyphens are forwarded; any other value is dropped
        // and the whole resource is requested.
        if(range!=null&&range.matches("bytes=[0-9,-]+")) conn.setRequestProperty("Range",range);
        int code=conn.getResponseCode(); String location=conn.getHeaderField("Location");
        // Location is resolved against the current URL and its scheme checked again; a redirect at
        // i==5, the sixth in a row, is an error. A 3xx without Location, or a code below 100 such
        // as -1, also ends as 502.
        if(code>=300&&code<400&&location!=null){url=httpUrl(new java.net.URL(url,location).toExternalForm());release(conn);conn=null;if(i==5)return error(502,"The provider redirected too many times.");continue;} if(code<100||(code>=300&&code<400)){release(conn);return error(502,"The provider returned an invalid response.");}
        String type=conn.getContentType(); String mime=type==null?"application/octet-stream":type.split(";",2)[0].trim();
        Map<String,String> headers=new HashMap<>(); headers.put("Cache-Control","no-store"); for(String h:new String[]{"Content-Type","Content-Length","Content-Range","Accept-Ranges"}) { String v=conn.getHeaderField(h); if(v!=null) headers.put(h,v); }
        // When a status of 400 or more has no error stream, an empty stream keeps body non-null.
        InputStream upstream=code>=400?conn.getErrorStream():conn.getInputStream(); if(upstream==null) upstream=new ByteArrayInputStream(new byte[0]);
        // Content-Length is removed because it counts compressed bytes, not what the caller reads.
        if("gzip".equalsIgnoreCase(conn.getContentEncoding())) { upstream=new GZIPInputStream(upstream); headers.remove("Content-Length"); }
        final HttpURLConnection owner=conn;
        // Closing the body releases the upstream connection.
        InputStream body=new FilterInputStream(upstream) { private boolean closed; @Override public void close() throws IOException { if(closed)return; closed=true; release(owner); super.close(); } };
        boolean manifest=mime.toLowerCase(Locale.ROOT).contains("mpegurl")||(url.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8")&&!mime.toLowerCase(Locale.ROOT).startsWith("video/"));
        // HLS manifests are buffered so that their URIs can be routed through the proxy.
        if(code>=200&&code<300&&manifest){ try(InputStream in=body;ByteArrayOutputStream o=new ByteArrayOutputStream()){byte[]b=new byte[8192];int r;while((r=in.read(b))!=-1){if(o.size()+r>2*1024*1024)throw new IOException("Manifest too large");o.write(b,0,r);}byte[] bytes=o.toByteArray(); body.close(); String text=new String(bytes,StandardCharsets.UTF_8); if(text.trim().startsWith("#EXTM3U")&&text.contains("#EXT-X-")){bytes=rewriteManifest(text,url).getBytes(StandardCharsets.UTF_8);mime="application/vnd.apple.mpegurl";headers.put("Content-Type",mime);} headers.remove("Content-Length"); return new Result(code,mime,headers,new ByteArrayInputStream(bytes)); }}
        // The caller must close this body to release the connection.
        return new Result(code,mime,headers,body);
      }
    } catch(SocketTimeoutException e) { if(conn!=null) release(conn); return error(504,"The provider connection timed out. Check your internet connection and server address."); }
    catch(Exception e) { if(conn!=null) release(conn); return error(502,"Unable to connect to the provider. Check the server address, internet connection, and any required VPN."); }
  }

  /**
   * data: URIs pass through; others are resolved against the playlist URL, checked for scheme and
   * percent-encoded, so seg1.ts in a /live/ playlist becomes that directory's seg1.ts with ':' and
   * '/' as %3A and %2F.
   */
  private static String wrap(String uri,java.net.URL base) throws IOException { if(uri.startsWith("data:")) return uri; return "/api/public/proxy?url="+URLEncoder.encode(httpUrl(new java.net.URL(base,uri).toExternalForm()).toExternalForm(),"UTF-8"); }
  /**
   * Lines split on LF or CRLF are rejoined with LF. Non-blank lines without # are replaced whole;
   * tag lines keep their text and only their URI="..." values are wrapped.
   */
  static String rewriteManifest(String text,java.net.URL base) throws IOException { Pattern p=Pattern.compile("URI=\"([^\"]+)\""); StringBuilder result=new StringBuilder(); for(String line:text.split("\\r?\\n",-1)){ String trim=line.trim(); if(!trim.isEmpty()&&!trim.startsWith("#")) line=wrap(trim,base); else if(trim.startsWith("#")){Matcher m=p.matcher(line); StringBuffer b=new StringBuffer(); while(m.find()) m.appendReplacement(b,Matcher.quoteReplacement("URI=\""+wrap(m.group(1),base)+"\"")); m.appendTail(b); line=b.toString();} result.append(line).append('\n'); } return result.toString(); }
  public static Result error(int status,String message) { return new Result(status,"text/plain",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8))); }
  /**
   * The set is copied and cleared under its own lock, as iterating a synchronized set requires,
   * then disconnected outside it.
   */
  @Override public void close() { HttpURLConnection[] connections; synchronized(active) { connections=active.toArray(new HttpURLConnection[0]); active.clear(); } for(HttpURLConnection c:connections) c.disconnect(); }

  /**
   * The caller owns body, and closing a streamed body frees its connection.
   */
  public static final class Result { public final int status; public final String mime; public final Map<String,String> headers; public final InputStream body; Result(int s,String m,Map<String,String> h,InputStream b){status=s;mime=m;headers=h;body=b;} }
}
