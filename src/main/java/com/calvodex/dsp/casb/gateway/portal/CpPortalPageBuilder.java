/*
 * Renders the portal's HTML status pages and writes them with sendResponse inherited from
 * PortalPageBuilder. The home page nests Tag.get calls into a head and a body with one section per
 * topic. Each section is a get...Info method reading AgentProperty settings, the proxy server
 * state or the bandwidth samples kept by the server bootstrap. The thread and heap dump pages
 * trigger the dump in CpAnalyserTool first and then return a short confirmation. Each page method
 * catches any exception, logs its message at INFO and answers 500 with plain text instead of the
 * page.
 */
package com.calvodex.dsp.casb.gateway.portal;

import com.calvodex.dsp.casb.conf.AgentProperty;
import com.calvodex.dsp.casb.gateway.ProxyServer;
import com.calvodex.dsp.casb.gateway.handlers.server.ServerPipeLineCache;
import com.calvodex.dsp.casb.gateway.portal.helper.PortalPageBuilder;
import com.calvodex.dsp.casb.gateway.utils.CpAnalyserTool;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CpPortalPageBuilder extends PortalPageBuilder
{
    private static final Logger LOGGER = Logger.getLogger(CpPortalPageBuilder.class.getName());

    /**
     * Sections appear in the order of the body array. Any section that throws aborts the whole
     * page and produces the 500 reply, so a partial page is never sent.
     */
    public static void getHomePageData(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx)
    {
        try
        {
            String product = "";
            // The product label only changes the title. isZcp is read again below to decide
            // whether the server section is included.
            if (AgentProperty.conf().isZcp())
            {
                product = "Log360 Cloud";
            }
            else
            {
                product = "DataSecurityPlus";
            }

            // When isZcp is true, the server-details slot is an empty string and the other
            // sections keep their order.
            String message = Tag.get("html", new String[]
            {
                Tag.get("head", new String[]
            {
                Tag.get("title", new String[]
                {
                    "CalvoDex " + product + " CP portal"
                }),
                Tag.get("style", new String[]
                {
                    "table, td, th {border: 1px solid;} table {width: 100%;border-collapse: collapse;}"
                })
            }),
                Tag.get("body", new String[]
            {
                getGeneralConfInfo(),
                AgentProperty.conf().isZcp() ? "" : getDSPInfo(),
                getDPIInfo(),
                getProxyChainInfo(),
                getSyncInfo(),
                getProxyServerStateInfo(),
                getBandwidthInfo(serverPipeLineCache)
            })
            });
            // Reached only after every section has been built without an exception.
            sendResponse(message, ctx, HttpResponseStatus.OK);
        }
        catch (Exception e)
        {
            // Only the exception message is logged, without a stack trace, so a null message
            // leaves little to diagnose.
            LOGGER.log(Level.INFO, "CpPortalPageBuilder - getHomePageData - Exception {0}", new Object[]
            {
                e.getMessage()
            });
            sendResponse("Internal Error - Error occured while accessing Cp Portal", ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    public static void getThreadDumpData(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx)
    {
        try
        {
            String product = "";
            if (AgentProperty.conf().isZcp())
            {
                product = "Log360 Cloud";
            }
            else
            {
                product = "DataSecurityPlus";
            }

            // The dump runs before the page is built. If it throws, no confirmation is sent and
            // the client gets the 500 message.
            CpAnalyserTool.createThreadDump();
            String message = Tag.get("html", new String[]
            {
                Tag.get("head", new String[]
            {
                Tag.get("title", new String[]
                {
                    "CalvoDex " + product + " CP portal"
                }),
                Tag.get("style", new String[]
                {
                    "table, td, th {border: 1px solid;} table {width: 100%;border-collapse: collapse;}"
                })
            }),
                Tag.get("body", new String[]
            {
                Tag.get("h3", "Thread dump file downloaded")
            })
            });
            sendResponse(message, ctx, HttpResponseStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "CpPortalPageBuilder - getThreadDumpData - Exception {0}", new Object[]
            {
                e.getMessage()
            });
            sendResponse("Internal Error - Error occured while processing thread dump portal", ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    public static void getHeapDumpData(HttpRequest httpRequest, ServerPipeLineCache serverPipeLineCache, ChannelHandlerContext ctx)
    {
        try
        {
            String product = "";
            if (AgentProperty.conf().isZcp())
            {
                product = "Log360 Cloud";
            }
            else
            {
                product = "DataSecurityPlus";
            }

            // As with the thread dump, a failure here skips the confirmation and lands in the 500
            // branch.
            CpAnalyserTool.createHeapDump();
            String message = Tag.get("html", new String[]
            {
                Tag.get("head", new String[]
            {
                Tag.get("title", new String[]
                {
                    "CalvoDex " + product + " CP portal"
                }),
                Tag.get("style", new String[]
                {
                    "table, td, th {border: 1px solid;} table {width: 100%;border-collapse: collapse;}"
                })
            }),
                Tag.get("body", new String[]
            {
                Tag.get("h3", "Heap dump file downloaded")
            })
            });
            sendResponse(message, ctx, HttpResponseStatus.OK);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "CpPortalPageBuilder - getHeapDump - Exception {0}", new Object[]
            {
                e.getMessage()
            });
            sendResponse("Internal Error - Error occured while processing heap dump portal", ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * A single row showing the name() of the state reported by the server from
     * ProxyServer.bootstrap(1).
     */
    public static String getProxyServerStateInfo()
    {
        String[][] tableRows =
        {
            {
                "Current Status", ProxyServer.bootstrap(1).server().state().name()
            }
        };
        return getDivWithHeadingAndTable("Proxy Status", tableRows);
    }

    /**
     * Each value is an epoch-millisecond update time from AgentProperty, formatted with
     * Date.toString in the JVM's default time zone. A time of 0 shows the epoch instant rather
     * than an empty cell.
     */
    public static String getSyncInfo()
    {
        String[][] tableRows =
        {
            {
                "Sactioned App Sync", new Date(AgentProperty.conf().aaUpdateTime()).toString()
            },
            {
                "Banned App Sync", new Date(AgentProperty.conf().abUpdateTime()).toString()
            },
            {
                "Certificate Sync", new Date(AgentProperty.conf().caUpdateTime()).toString()
            },
            {
                "Trust Store Sync", new Date(AgentProperty.conf().ckUpdateTime()).toString()
            }
        };
        return getDivWithHeadingAndTable("Sync Details", tableRows);
    }

    /**
     * Type and value strings go into the table cells exactly as AgentProperty returns them.
     */
    public static String getProxyChainInfo()
    {
        String[][] tableRows =
        {
            {
                "Proxy Chain Type", AgentProperty.conf().getproxyType()
            },
            {
                "Proxy Chain Value", AgentProperty.conf().getproxyValue()
            }
        };
        return getDivWithHeadingAndTable("Proxy Chain Configuration", tableRows);
    }

    /**
     * getMitm() here, and the port values in the sections below, are converted with toString(). A
     * null setting therefore throws and sends the home page to its 500 branch.
     */
    public static String getDPIInfo()
    {
        String[][] tableRows =
        {
            {
                "Deep Packet Inspection Enabled", AgentProperty.conf().getMitm().toString()
            },
            {
                "Certificate name", AgentProperty.conf().getCACertFullName()
            },
            {
                "TLS versions Enabled", AgentProperty.conf().getEnabledSSLProtocolsAsString()
            }
        };
        return getDivWithHeadingAndTable("Deep Packet Inspection details", tableRows);
    }

    /**
     * Only called from getHomePageData, and only when isZcp is false.
     */
    public static String getDSPInfo()
    {
        String[][] tableRows =
        {
            {
                "DataSecurityPlus Server", AgentProperty.conf().getServerName()
            },
            {
                "DataSecurityPlus Server Port", AgentProperty.conf().getServerPort().toString()
            },
            {
                "DataSecurityPlus Server Protocol", AgentProperty.conf().getServerProtocol()
            }
        };
        return getDivWithHeadingAndTable("DataSecurityPlus Details", tableRows);
    }

    public static String getGeneralConfInfo()
    {
        String[][] tableRows =
        {
            {
                "Gateway Alias", AgentProperty.conf().getAgentAlias()
            },
            {
                "Gateway Proxy Hostname", AgentProperty.conf().getAgentProxyHostNameFromXML()
            },
            {
                "Gateway Proxy Port", AgentProperty.conf().getAgentProxyPort().toString()
            },
            {
                "Gateway Version", AgentProperty.conf().getBuild()
            },
            {
                "Gateway Enabled", AgentProperty.conf().getEnabledStatus().toString()
            }
        };
        return getDivWithHeadingAndTable("General Configutation Details", tableRows);
    }

    /**
     * Builds a seven-column table with one row per JSON object in the bootstrap's bandwidth array,
     * in array order. An empty array gives a table with headers only.
     */
    public static String getBandwidthInfo(ServerPipeLineCache cache)
    {
        JSONArray dataHolder = cache.getServerBootstrap().getBandwidthData();

        ArrayList<String> columnHeaders = new ArrayList<>();
        ArrayList<ArrayList<Object>> tableData = new ArrayList<>();

        // Cells are added below in the same order as these headers, so changing one list without
        // the other misaligns the columns.
        columnHeaders.add("Time");
        columnHeaders.add("Check Interval");
        columnHeaders.add("Units");
        columnHeaders.add("Total Upload Bytes");
        columnHeaders.add("Total Download Bytes");
        columnHeaders.add("Upload Speed");
        columnHeaders.add("Download Speed");

        Iterator<Object> itr = dataHolder.iterator();

        while(itr.hasNext())
        {
            ArrayList<Object> rowData = new ArrayList<>();

            // Every entry must be a JSONObject. A different type throws ClassCastException, which
            // getHomePageData turns into the 500 reply.
            JSONObject row = (JSONObject)itr.next();

            // SS prints milliseconds with at least two digits: 5 ms shows as 05 and 123 ms as 123.
            // The formatter is created per row, so it stays local to this call.
            DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SS");
            // The "time" value must be a Long; an Integer or other type throws ClassCastException
            // here.
            Date date = new Date((Long)row.get("time"));
            rowData.add(dateFormat.format(date));
            // org.json's get throws JSONException for a missing key, so every row needs all six
            // keys or the page fails.
            rowData.add(row.get("checkInterval"));
            rowData.add(row.get("unit"));
            rowData.add(row.get("total_upload_bytes"));
            rowData.add(row.get("total_download_bytes"));
            rowData.add(row.get("upload_speed"));
            rowData.add(row.get("download_speed"));

            tableData.add(rowData);
        }       
        return Tag.get("div", new String[]
                {
                    Tag.get("h3", "Bandwidth Details"),
                    Tag.getTable(columnHeaders, tableData)
                });
    }

    /**
     * Wraps [label, value] rows in a div with an h3 heading and a table headed Properties and
     * Values. Each row should therefore hold exactly two strings.
     */
    public static String getDivWithHeadingAndTable(String heading, String[][] tableRows)
    {
        String[] tableHeaders =
        {
            "Properties", "Values"
        };
        return Tag.get("div", new String[]
                {
                    Tag.get("h3", heading),
                    Tag.getTable(tableHeaders, tableRows)
                });
    }

}
