/*
 * Posts a Rqst to the server as the URL-encoded form field "param" and parses the reply body back
 * into a Rqst. Each call tags the request with a fresh random auth code, and a reply counts only
 * if it echoes that code. Failures never reach the caller as exceptions; they come back as a Rqst
 * whose result argument is ServerNoResponse or Denied.
 */
package org.cymerex.iii.Client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.cymerex.iii.ResultEnum;
import org.cymerex.iii.Rqst;
import org.cymerex.iii.RqstArgEnum;
import org.cymerex.iii.RqstFuncEnum;

final class RqstSender {

    static Rqst send(RqstFuncEnum func, Rqst rqst) {
        // AddArg adds to the caller's rqst, so the auth code and function name stay on that object
        // after the call.
        String authCode = UUID.randomUUID().toString();
        rqst.AddArg(RqstArgEnum.AuthCode, authCode);
        rqst.AddArg(RqstArgEnum.Func, func.toString());

        String data = null;
        try {
            // UTF-8 is a charset every JVM must support, so the outer catch is not expected to
            // run.
            data = URLEncoder.encode("param", "UTF-8") + "=" + URLEncoder.encode(rqst.ToString(), "UTF-8");
            try {
                // The server address comes from the iii.server.url system property when it is set,
                // otherwise from the built-in default.
                URL url = new URL(System.getProperty("iii.server.url", "http://drm.example/Rqst.aspx"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String line = null;
                StringBuffer sb = new StringBuffer();
                // Lines are joined without separators, so any line breaks in the reply body are
                // dropped before Rqst.FromStr parses it.
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                wr.close();
                rd.close();
                Rqst resultRqst = Rqst.FromStr(sb.toString());
                // The reply must echo the auth code of this request
                if (authCode.equals(resultRqst.GetArg(RqstArgEnum.AuthCode)))
                    return resultRqst;
                else
                    return new Rqst().AddResultArg(ResultEnum.Denied);
            } catch (Exception e) {
                // Connection errors, HTTP error statuses (getInputStream throws on them) and
                // unparseable replies all map to ServerNoResponse.
                return new Rqst().AddResultArg(ResultEnum.ServerNoResponse);
            }
        } catch (java.io.UnsupportedEncodingException e1) {
            throw sneakyThrow(e1);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
