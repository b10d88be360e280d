/*
 * Reads an output path, an MSI path and a ZCP flag from the arguments, hashes the MSI with
 * SHA-256, and writes the gateway version and checksum as two key=value lines to the output file.
 */
package com.calvodex.dsp.casb.start;

import com.calvodex.dsp.casb.comm.CasbGatewayVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.security.MessageDigest;

/**
 * Writes the gateway version and the SHA-256 checksum of the given MSI file
 * to the given output file.
 **/
public class GetMSIProperties {

	public static void main(String[] args) {
		FileWriter fw = null;
		try {
			String outFile = args[0];
			String msiFile = args[1];
			// parseBoolean gives true only for "true" in any case, so any other text selects the
			// non-ZCP version.
			Boolean isZcp=Boolean.parseBoolean(args[2]);
			String checksum = getChecksum(msiFile);
			fw = new FileWriter(new File(outFile));
			fw.write("com.me.dsp.casb.gateway.version=" + CasbGatewayVersion.getAgentVersion(isZcp) + "\n"); //No I18N
			fw.write("com.me.dsp.casb.gateway.checksum=" + checksum); // No I18N
			fw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			try {
				fw.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private static String getChecksum(String filename) throws Exception {
		FileInputStream fis = new FileInputStream(filename);

		byte[] buf = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("SHA-256");
		int n;
		do {
			// read returns -1 only at end of file, and a zero-length read adds nothing to the
			// digest.
			n = fis.read(buf);
			if (n > 0) {
				complete.update(buf, 0, n);
			}
		} while (n != -1);
		fis.close();
		byte[] digest = complete.digest();


		String res = "";
		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 forces three hex digits so that dropping the first keeps a leading
			// zero, e.g. byte 0x0a gives "10a", then "0a", and 32 bytes give 64 characters.
			res += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
		}
		return res;
	}
}
