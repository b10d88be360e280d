package com.calvodex.dsp.casb.constants.enumeration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Pages the gateway sends in place of the requested site. The image is a data URI for the page's
 * img tag, the heading is HTML-escaped by ErrorHtml, the message is inserted as is and is also sent
 * as the CP-Block-Reason header.
 */
public enum CPErrorPageDetails
{
	WEBPAGE_BLOCKED(image("#d9534f", "&#215;"), "Webpage Blocked", "Access to this webpage is blocked by your organization's policy."),
	CONNECT_ERROR(image("#d9534f", "!"), "Unable to open URL", "The gateway could not connect to the requested website."),
	SSL_CONNECT_ERROR(image("#d9534f", "!"), "Certificate Trust Error", "The gateway could not establish a secure connection to the requested website."),
	SSL_CONNECT_WARNING(image("#f0ad4e", "!"), "Certificate Warning", "The certificate of the requested website is not trusted by the gateway."),
	UNKNOWN_ERROR(image("#d9534f", "?"), "Unable to process the request", "The gateway could not process the request.");

	private final String image;
	private final String heading;
	private final String message;

	CPErrorPageDetails(String image, String heading, String message)
	{
		this.image = image;
		this.heading = heading;
		this.message = message;
	}

	public String getImage()
	{
		return image;
	}

	public String getHeading()
	{
		return heading;
	}

	public String getMessage()
	{
		return message;
	}

	private static String image(String color, String symbol)
	{
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"96\" height=\"96\"><circle cx=\"48\" cy=\"48\" r=\"44\" fill=\"" + color + "\"/>"
				+ "<text x=\"48\" y=\"66\" font-size=\"56\" font-family=\"Arial\" font-weight=\"bold\" text-anchor=\"middle\" fill=\"#fff\">" + symbol + "</text></svg>";
		return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
	}
}
