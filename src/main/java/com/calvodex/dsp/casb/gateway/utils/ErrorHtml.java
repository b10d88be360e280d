/*
 * Builds a self-contained HTML error page as one string, with inline CSS, the caller's image,
 * heading and message, and a hidden details box listing policy text and values read from the
 * session. A small inline script toggles that box through the Show More link.
 * handleTrustAllowMessage then takes a page built this way and splices extra markup and script
 * into the empty element with id custom. It also relies on the paragraph id m1 that getHtml emits.
 * The two private helpers escape text for HTML content and for single-quoted JavaScript strings.
 */
package com.calvodex.dsp.casb.gateway.utils;

import com.calvodex.dsp.casb.gateway.db.Session;
import com.calvodex.dsp.casb.gateway.portal.CpPortal;

public class ErrorHtml {
    /**
     * Builds the page in document order with a StringBuilder. session must be non-null, because
     * its host name, time and channel id are read while building the details box.
     */
    public static String getHtml(String base64Image, String heading, String message, String policyInfo, Session session) {
        // A null policyInfo is shown as a dash, so the details box never starts with the text
        // "null".
        if (policyInfo == null) {
            policyInfo = "-";
        }
        StringBuilder errorHtml = new StringBuilder();
        errorHtml.append("<!DOCTYPE html>");
        errorHtml.append("<html lang=\"en\">");
        errorHtml.append("<head>");
        errorHtml.append("    <meta charset=\"utf-8\">");
        errorHtml.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        errorHtml.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        // The heading is escaped here and again for the h2, so a heading such as "A<B" shows as
        // text in both places.
        errorHtml.append("    <title>" + escapeHtml(heading) + "</title>");
        errorHtml.append("    <style>");
        errorHtml.append("        .error-webpage-block {");
        errorHtml.append("            max-width: 425px;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            right: 0;");
        errorHtml.append("            margin-left: auto;");
        errorHtml.append("            margin-right: auto;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            position: fixed;");
        errorHtml.append("            top: 18%;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .error-webpage-image {");
        errorHtml.append("            max-width: 80%;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block h2 {");
        errorHtml.append("            font-size: 24px;");
        errorHtml.append("            margin: 19px 0 10px 0;");
        errorHtml.append("            color: #333;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block p {");
        errorHtml.append("            color: #666666;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .show-more {");
        errorHtml.append("            background-color: #fff;");
        errorHtml.append("            z-index: 2;");
        errorHtml.append("            position: relative;");
        errorHtml.append("            display: inline-block;");
        errorHtml.append("            padding: 0 10px;");
        errorHtml.append("            font-size: 10px;");
        errorHtml.append("        }");
        // The rule line sits one layer below the link (z-index 1 against 2) and is pulled up 7px.
        // The link's white background covers the middle of the line, so the link appears to sit on
        // it.
        errorHtml.append("        .error-webpage-block .show-more+hr {");
        errorHtml.append("            position: absolute;");
        errorHtml.append("            right: 0;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            margin: -7px 0 0 0;");
        errorHtml.append("            border-bottom: 1px solid #DEDEDE;");
        errorHtml.append("            z-index: 1;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .well {");
        errorHtml.append("            display: none;");
        errorHtml.append("            border: 1px solid #D1D1D1;");
        errorHtml.append("            border-radius: 5px;");
        errorHtml.append("            margin-top: 10px;");
        errorHtml.append("            color: #666;");
        errorHtml.append("            padding: 10px 13px;");
        errorHtml.append("            line-height: 20px;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            word-wrap: break-word;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .well .bottom-line {");
        errorHtml.append("            border-top: 1px solid #E7E7E7;");
        errorHtml.append("            margin: 10px -13px -10px -13px;");
        errorHtml.append("            padding: 2px 0;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("        }");
        // This is the only rule that shows the details box; the script adds or removes the open
        // class on the outer block.
        errorHtml.append("        .error-webpage-block.open .well {");
        errorHtml.append("            display: block;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-info {");
        errorHtml.append("            color: #7F7F7F;");
        errorHtml.append("            font-size: 11px -1;");
        errorHtml.append("            font-size: 11px -1;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            position: fixed;");
        errorHtml.append("            bottom: 60px;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            right: 0;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-footer {");
        errorHtml.append("            border-top: 1px solid #EEE;");
        errorHtml.append("            padding: 12px 0;");
        errorHtml.append("            margin: 0 15px;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            position: fixed;");
        errorHtml.append("            bottom: 0;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            right: 0;");
        errorHtml.append("            background-color: #fff;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-footer>small {");
        errorHtml.append("            color: #BEBEBE;");
        errorHtml.append("            font-size: 11px;");
        errorHtml.append("            margin: 0 5px;");
        errorHtml.append("        }");
        // The more specific .error-webpage-block .well rule above overrides display, border,
        // padding and radius. This rule still adds the 200px height cap with vertical scrolling
        // and the grey background.
        errorHtml.append("        .well {");
        errorHtml.append("            min-height: 20px;");
        errorHtml.append("            padding: 19px;");
        errorHtml.append("            margin-bottom: 20px;");
        errorHtml.append("            background-color: #f6f6f6;");
        errorHtml.append("            border: 1px solid #e3e3e3;");
        errorHtml.append("            border-radius: 0px;");
        errorHtml.append("            max-height: 200px;");
        errorHtml.append("            overflow-y: auto;");
        errorHtml.append("        }");
        errorHtml.append("        body {");
        errorHtml.append("            font-family: \"Verdana\", Helvetica Neue, Helvetica, Arial, sans-serif;");
        errorHtml.append("            font-size: 11px;");
        errorHtml.append("            line-height: 1.42857143;");
        errorHtml.append("            color: #000;");
        errorHtml.append("            background-color: #fff;");
        errorHtml.append("        }");
        errorHtml.append("        h2 {");
        errorHtml.append("            font-weight: 500;");
        errorHtml.append("            line-height: 1.1;");
        errorHtml.append("            color: inherit;");
        errorHtml.append("        }");
        errorHtml.append("        a {");
        errorHtml.append("            color: #017fbe;");
        errorHtml.append("            text-decoration: none;");
        errorHtml.append("        }");
        errorHtml.append("        a:hover, a:focus {");
        errorHtml.append("            color: #014c72;");
        errorHtml.append("            text-decoration: underline;");
        errorHtml.append("            cursor: pointer;");
        errorHtml.append("            outline: none;");
        errorHtml.append("            outline-offset: -2px;");
        errorHtml.append("        }");
        errorHtml.append("    </style>");
        errorHtml.append("</head>");
        errorHtml.append("<body>");
        errorHtml.append("    <div class=\"error-webpage-block\">");
        errorHtml.append("        ");
        // base64Image is placed into the src attribute as given, so the caller supplies a complete
        // value usable as an image source.
        errorHtml.append("        <img src=\"" + base64Image + "\" class=\"error-webpage-image\" alt=\"webpage blocked\">");
        errorHtml.append("        <h2>" + escapeHtml(heading) + "</h2>");
        // The id m1 is the target of the tooltip set by handleTrustAllowMessage's script.
        errorHtml.append("        <p id=\"m1\">");
        // message is appended as given, so any markup in it is rendered.
        errorHtml.append(message);
        errorHtml.append("        </p>");
        // The link calls showMoreClicked, defined in the script at the end of the body.
        errorHtml.append("        <a class=\"show-more\" id=\"showmore\" onclick=\"showMoreClicked()\">Show More");
        errorHtml.append("        </a>");
        errorHtml.append("        <hr>");
        errorHtml.append("        <div class=\"well\">");
        // policyInfo is appended as given and followed by the empty div with id custom.
        // handleTrustAllowMessage inserts its content right after that div's opening tag.
        errorHtml.append(policyInfo + "<div id='custom'></div>");
        // String.valueOf turns a null host name into "null" before it is escaped.
        errorHtml.append("Actor : " + escapeHtml(String.valueOf(session.getClientHostName())) + "<br>");
        errorHtml.append("TimeStamp : " + session.getTimeGenerated() + "<br>");
        errorHtml.append("Event ID : " + session.serverPipeLineCache().getServerChannelId());
        errorHtml.append("        </div>");
        errorHtml.append("    </div>");
        errorHtml.append("    <div class=\"error-webpage-info\">");
        
        errorHtml.append("        Contact your sysadmin for more information");
        errorHtml.append("    </div>");
        errorHtml.append("    <div class=\"error-webpage-footer\">");
        // The product name comes from ProxyUtils at each call and is concatenated in without
        // escaping.
        errorHtml.append("        <strong> CalvoDex " + ProxyUtils.getProductName() + "</strong> <small>|</small> <span>Cloud Protection Gateway");
        errorHtml.append("    </div>");
        errorHtml.append("    <script>");
        errorHtml.append("        function showMoreClicked() {");
        // closest walks up from the link to the enclosing error-webpage-block div, which is the
        // element whose open class the CSS watches.
        errorHtml.append("                    const errorWebpageBlock = document.getElementById(\"showmore\").closest('div.error-webpage-block');");
        // The label is chosen from the state before the toggle. A closed block gets "Show Less"
        // and then gains open, which shows the details box; a second click reverses both.
        errorHtml.append("                    if (errorWebpageBlock.classList.contains('open')) {");
        errorHtml.append("                        document.getElementById(\"showmore\").textContent = 'Show More';");
        errorHtml.append("                    } else {");
        errorHtml.append("                        document.getElementById(\"showmore\").textContent = 'Show Less';");
        errorHtml.append("                    }");
        errorHtml.append("                    errorWebpageBlock.classList.toggle('open');");
        errorHtml.append("        }");
        errorHtml.append("    </script>");
        errorHtml.append("</body>");
        errorHtml.append("</html>");

        return errorHtml.toString();
    }
    
    /**
     * Returns a new page and does not change page. Every occurrence of the text 'custom'> gets the
     * warning, the Proceed link and the script inserted after it. A page from getHtml has one such
     * occurrence unless the message or policy text adds more.
     */
    public static String handleTrustAllowMessage(String page, String title) {
        String html = "";
        // The hidden iframe if1 is the link's target, so clicking Proceed loads the request there
        // and does not navigate away from the error page.
        html += "<iframe id='if1' name='if1' style='display:none'></iframe>";
        html += "The website's certificate may be expired or not present in your gateway server trust store. Visiting this site could potentially expose your sensitive information. ";
        html += "<br><b>I understand the risk - <a id='a1' href='' target='if1'>  Proceed </b></a>";
        // title is escaped for a single-quoted JavaScript string and becomes the tooltip of
        // paragraph m1. The link's href is set to a path on CpPortal.DOMAIN. The iframe's load
        // handler is attached only inside window.onload, and it then reloads the whole page. For
        // example, a click on Proceed loads the path in if1, that load fires the handler, and the
        // reload fetches the original page again.
        html += "<script>"
            + "\tdocument.getElementById('m1').title='" + escapeJsString(title) + "';"
            + "\tdocument.getElementById('a1').href='https://" + CpPortal.DOMAIN + "/addToAllowingClients//comm'; "
            + "\twindow.onload = function(){"
            +"\t\tdocument.getElementById('if1').onload = function () { "
            +"\t\t\twindow.location.reload() "
            +"\t\t}"
            +"\t}"
            + "</script>";
        return page.replace("'custom'>",  "'custom'>" + html);
    }

    // Encodes plain text for use as HTML element content
    private static String escapeHtml(String value) {
        // null yields the literal text "null", as String.valueOf would.
        if (value == null) {
            return "null";
        }
        // The ampersand is replaced first so entities made by later steps are not escaped twice.
        // For example, "<a&b>" becomes "&lt;a&amp;b&gt;"; with & replaced last, it would become
        // "&amp;lt;a&amp;amp;b&amp;gt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // Makes a value safe to embed inside a single-quoted JavaScript string within a script block
    private static String escapeJsString(String value) {
        // null yields "null", which ends up as the text null inside the quoted string.
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first so the backslashes added by later steps stay single. The
        // line breaks become \r and \n escapes so the string literal stays on one line. Replacing
        // "</" with "<\/" keeps a value such as "</script>" from ending the enclosing script
        // block.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("</", "<\\/");
    }
}
