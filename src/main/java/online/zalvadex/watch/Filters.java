/*
 * Filters loads a gzipped, UTF-8, tab-separated filter index and answers two questions: should a
 * request be blocked, and what cosmetic CSS and scriptlets apply to a page. The constructor is the
 * only writer of the sets, maps and buffer. After it returns, shouldBlock and cosmeticFor only
 * read them, apart from each Rule caching its own compiled pattern. shouldBlock first takes a
 * verdict from the host lists, then from token-bucketed network rules, and lets matching exception
 * rules overturn any block. cosmeticFor walks the page host and its parent domains to merge hide,
 * unhide and scriptlet entries into one JSON string.
 */
package online.zalvadex.watch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Adblock engine loaded from a gzipped "WTF1" index. Network rules are bucketed by token;
 * candidates are token-matched rules for the URL plus rules without a token, with each
 * regex compiled lazily and cached. Rules honour resource type, party and page-domain constraints.
 */
final class Filters {
 /**
  * Bit flags for request types; a rule's types field is an OR of these, and a rule or request type
  * of 0 skips the type check.
  */
 static final int T_SCRIPT=1,T_IMAGE=2,T_CSS=4,T_XHR=8,T_FRAME=16,T_MEDIA=32,
  T_FONT=64,T_OBJECT=128,T_PING=256,T_WS=512,T_OTHER=1024;
 /**
  * The pattern is compiled on first use and published through the volatile field; a compile
  * failure sets bad, so later calls return false without retrying. Concurrent first calls may each
  * compile, and the last write wins.
  */
 static final class Rule{String rx;boolean exc;volatile Pattern p;volatile boolean bad;
  int types=0;boolean third=false,first=false,popup=false;String[] inc,exc_d;
  /**
   * Uses find(), so the regex may match anywhere in the URL; any exception thrown while matching
   * counts as no match.
   */
  boolean matches(String u){if(bad)return false;Pattern pp=p;if(pp==null){try{pp=Pattern.compile(rx,Pattern.CASE_INSENSITIVE);p=pp;}catch(Throwable t){bad=true;return false;}}try{return pp.matcher(u).find();}catch(Throwable t){return false;}}}
 /**
  * block and allow are looked up with hostIn, so an entry also covers its subdomains; popupHosts
  * is consulted only for popup requests.
  */
 final HashSet<String> block=new HashSet<>(120000),allow=new HashSet<>(),popupHosts=new HashSet<>(8000);
 /**
  * byTok is keyed by the token field of 'N' lines; noTok rules have no token and are tried against
  * every URL.
  */
 final HashMap<String,List<Rule>> byTok=new HashMap<>(40000);final List<Rule> noTok=new ArrayList<>();
 final StringBuilder genericCss=new StringBuilder(400000);
 final HashMap<String,List<String>> hide=new HashMap<>(),unhide=new HashMap<>(),scriptlets=new HashMap<>();
 int nNet=0;final String version;

 Filters(InputStream in) throws IOException{
  try(BufferedReader r=new BufferedReader(new InputStreamReader(new GZIPInputStream(in,65536),"UTF-8"),65536)){
  // The header must start with WTF1; the version is whatever follows the fifth character, e.g.
  // "WTF1 7" gives "7".
  String first=r.readLine();if(first==null||!first.startsWith("WTF1"))throw new IOException("bad filters");
  version=first.length()>5?first.substring(5):"";
  String ln;int gc=0;
  while((ln=r.readLine())!=null){
   // Every record is one kind letter, a tab, then the payload; shorter lines, lines without that
   // tab and unknown kinds are ignored.
   if(ln.length()<3||ln.charAt(1)!='\t')continue;char k=ln.charAt(0);String v=ln.substring(2);
   switch(k){
    case 'H':block.add(v);break;
    // Network rule fields are flags, type mask, include domains, exclude domains, token and regex.
    // The split limit of 6 lets the regex contain tabs, and a line with fewer fields is dropped.
    case 'N':{String[] p=v.split("\t",6);if(p.length<6)break;Rule ru=new Rule();
      // Flags are tested with contains, so their order does not matter: e exception, 3 third-party
      // only, 1 first-party only, p popup.
      String fl=p[0];ru.exc=fl.contains("e");ru.third=fl.contains("3");ru.first=fl.contains("1");ru.popup=fl.contains("p");
      // An unparsable mask becomes 0, which matches every type.
      try{ru.types=Integer.parseInt(p[1]);}catch(Exception e){ru.types=0;}
      ru.inc=p[2].isEmpty()?null:p[2].split(",");ru.exc_d=p[3].isEmpty()?null:p[3].split(",");
      ru.rx=p[5];
      if(p[4].isEmpty())noTok.add(ru);else byTok.computeIfAbsent(p[4],_k->new ArrayList<>(2)).add(ru);
      nNet++;break;}
    case 'A':allow.add(v);break;
    case 'P':popupHosts.add(v);break;
    // gc keeps a newline from leading the buffer: entries "a" and "b" give "a\nb".
    case 'G':if(gc++>0)genericCss.append('\n');genericCss.append(v);break;
    case 'S':put(hide,v);break;case 'X':put(unhide,v);break;case 'J':put(scriptlets,v);break;
   }
  }
  }
 }
 /**
  * Splits "host\tvalue" at the first tab; entries with no tab or an empty host are dropped, and
  * the value keeps any further tabs.
  */
 static void put(HashMap<String,List<String>> m,String v){int t=v.indexOf('\t');if(t<=0)return;m.computeIfAbsent(v.substring(0,t),kk->new ArrayList<>(2)).add(v.substring(t+1));}
 /**
  * Null gives ""; "Ads.Example.COM." gives "ads.example.com".
  */
 static String norm(String h){if(h==null)return"";h=h.toLowerCase(Locale.ROOT);if(h.endsWith("."))h=h.substring(0,h.length()-1);return h;}
 /**
  * Tries the host, then each parent: "a.b.com" checks "a.b.com", "b.com", "com", then stops when
  * no dot is left.
  */
 static boolean hostIn(HashSet<String> s,String h){while(true){if(s.contains(h))return true;int d=h.indexOf('.');if(d<0)return false;h=h.substring(d+1);}}
 static String site(String h){String[] pa=h.split("\\.");if(pa.length<=2)return h;String pen=pa[pa.length-2];int n=(pa[pa.length-1].length()==2&&(pen.length()<=3||pen.equals("gouv")||pen.equals("blogspot")))?3:2;StringBuilder s=new StringBuilder();for(int i=Math.max(0,pa.length-n);i<pa.length;i++){if(s.length()>0)s.append('.');s.append(pa[i]);}return s.toString();}
 /** domain constraint check: true if host equals or is a subdomain of one of the domains */
 static boolean domIn(String[] domains,String host){
  if(domains==null)return false;
  // The "." prefix forces a label boundary, so "notexample.com" does not match "example.com".
  for(String d:domains)if(host.equals(d)||host.endsWith("."+d))return true;
  return false;
 }
 /**
  * The host passed in is the page host from shouldBlock, so include and exclude domains refer to
  * the page, not the request.
  */
 boolean ruleOk(Rule ru,String urlLc,String host,boolean thirdP,int type,boolean isPopup){
  if(ru.popup!=isPopup)return false;
  if(ru.types!=0&&type!=0&&(type&ru.types)==0)return false;
  if(ru.third&&!thirdP)return false;
  if(ru.first&&thirdP)return false;
  if(ru.inc!=null&&!domIn(ru.inc,host))return false;
  if(ru.exc_d!=null&&domIn(ru.exc_d,host))return false;
  return ru.matches(urlLc);
 }
 boolean shouldBlock(String url,String requestHost,String pageHost,int type,boolean popup){
  requestHost=norm(requestHost);pageHost=norm(pageHost);
  if(requestHost.isEmpty())return false;
  // An empty page host counts as first-party; otherwise the result compares the site() of both
  // hosts.
  boolean third=(!pageHost.isEmpty()&&!site(requestHost).equals(site(pageHost)));
  String urlLc=url.toLowerCase(Locale.ROOT);
  // Popups are blocked by popupHosts, or by the general host list only when third-party; other
  // requests use the host list alone.
  boolean blocked=popup?(hostIn(popupHosts,requestHost)||(hostIn(block,requestHost)&&third)):hostIn(block,requestHost);
  // The allow list clears only the host-list verdict; network rules below can still block.
  if(hostIn(allow,requestHost))blocked=false;
  // candidate network rules: tokens in url + rules with no token
  List<Rule> cand=new ArrayList<>();
  int n=urlLc.length();HashSet<String> seen=null;
  for(int i=0;i<n;){char c=urlLc.charAt(i);if(isTok(c)){int s=i;while(i<n&&isTok(urlLc.charAt(i)))i++;if(i-s>=3){String tk=urlLc.substring(s,i);List<Rule> bucket=byTok.get(tk);if(bucket!=null){if(seen==null)seen=new HashSet<>();if(seen.add(tk))cand.addAll(bucket);}}}else i++;}
  cand.addAll(noTok);
  // Blocking rules are evaluated only when the host lists have not already blocked.
  if(!blocked) for(Rule ru:cand) if(!ru.exc&&ruleOk(ru,urlLc,pageHost,third,type,popup)){blocked=true;break;}
  if(!blocked)return false;
  // An exception counts when its popup flag matches the request or it is not a popup rule; it
  // overturns host-list and rule blocks alike.
  for(Rule ru:cand) if(ru.exc&&(ru.popup==popup||!ru.popup)&&exceptionOk(ru,urlLc,pageHost,third,type))return false;
  return true;
 }
 /** exception rules: match type/partiness/page domain but skip the popup flag check */
 boolean exceptionOk(Rule ru,String urlLc,String host,boolean thirdP,int type){
  if(ru.types!=0&&type!=0&&(type&ru.types)==0)return false;
  if(ru.third&&!thirdP)return false;
  if(ru.first&&thirdP)return false;
  if(ru.inc!=null&&!domIn(ru.inc,host))return false;
  if(ru.exc_d!=null&&domIn(ru.exc_d,host))return false;
  return ru.matches(urlLc);
 }
 static boolean isTok(char c){return(c>='a'&&c<='z')||(c>='0'&&c<='9')||c=='%';}
 /**
  * Two passes over the host and its parents: first gather unhide selectors and the *GENERIC*
  * marker, then add hide selectors not unhidden and scriptlets deduplicated by exact text.
  */
 String cosmeticFor(String page){
  String h=norm(page);HashSet<String> skip=new HashSet<>();boolean noGeneric=false;
  String d=h;while(true){List<String> u=unhide.get(d);if(u!=null)for(String s:u){if("*GENERIC*".equals(s))noGeneric=true;else skip.add(s);}int di=d.indexOf('.');if(di<0)break;d=d.substring(di+1);}
  StringBuilder css=new StringBuilder(),js=new StringBuilder("[");HashSet<String> jd=new HashSet<>();
  String hh=h;
  while(true){List<String> hs=hide.get(hh);if(hs!=null)for(String s:hs){if(skip.contains(s))continue;if(css.length()>0)css.append('\n');css.append(s);}List<String> ss=scriptlets.get(hh);if(ss!=null)for(String s:ss){if(jd.add(s)){if(js.length()>1)js.append(',');js.append(s);}}int di=hh.indexOf('.');if(di<0)break;hh=hh.substring(di+1);}
  js.append(']');
  // Scriptlet entries are inserted as raw JSON array elements, so each must already be valid JSON
  // text; only the CSS is quoted.
  return "{\"g\":"+(noGeneric?"false":"true")+",\"css\":"+JSONObject.quote(css.toString())+",\"js\":"+js+"}";
 }
}
