/*
 * Moves keys and certificates between keystore files. importPKCS12File copies one private key and
 * certificate chain from a PKCS12 file into a JKS keystore and rewrites that keystore. loadRootCa
 * and loadCertificate each read a single certificate by alias from a PKCS12 or JKS file.
 * loadRootCa also leaves the key it reads in the static privateKey field, which stays set between
 * calls.
 */
package components.core.helpers;

import components.base.utils.RuntimeUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CertLoader {
	/**
	 * Overwritten by every loadRootCa call with the key under its alias, or with null when the
	 * alias has no key.
	 */
	private static PrivateKey privateKey = null;

	/**
	 * Loads the JKS keystore with pwd and reads the PKCS12 file with pkFilePWD. It then writes the
	 * chosen key and chain back into the same keystore file under the fixed alias simpleclicks,
	 * protected by pwd.
	 */
	public static void importPKCS12File(String keystore, String pwd, String pkFile, String pkFilePWD) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream fis = new FileInputStream(keystore);
		keyStore.load(fis, pwd.toCharArray());
		fis.close();

		KeyStore kspkcs12 = null;

		// Below 52 the JDK's own PKCS12 type is used. Otherwise the Bouncy Castle provider is
		// created by reflection, so that class is needed only on this branch, and a missing one
		// surfaces as ClassNotFoundException.
		if (Float.parseFloat(RuntimeUtils.getInstance().javaMajorVersion) < 52)
			kspkcs12 = KeyStore.getInstance("PKCS12");
		else {
			Provider bouncy = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
			kspkcs12 = KeyStore.getInstance("PKCS12", bouncy);
		}
		FileInputStream kis = new FileInputStream(pkFile);
		kspkcs12.load(kis, pkFilePWD.toCharArray());
		kis.close();

		Enumeration<String> eAliases = kspkcs12.aliases();
		Certificate[] chain = null;
		Key key = null;
		// Keeps the first non-null key and the first non-null chain seen, which may come from
		// different aliases. If alias A yields a key with no chain and alias B yields a chain, A's
		// key is paired with B's chain. The loop stops once both are set and the chain is
		// non-empty.
		while (eAliases.hasMoreElements()) {
			String strAlias = eAliases.nextElement();

			if (kspkcs12.isKeyEntry(strAlias)) {
				if (key == null)
					key = kspkcs12.getKey(strAlias, pkFilePWD.toCharArray());
				if (chain == null)
					chain = kspkcs12.getCertificateChain(strAlias);
				if (chain != null && key != null && chain.length > 0)
					break;
			} else if (kspkcs12.isCertificateEntry(strAlias)) {
				if (key == null) {
					key = kspkcs12.getKey(strAlias, pkFilePWD.toCharArray());
				}
				if (chain == null)
					chain = kspkcs12.getCertificateChain(strAlias);
				if (chain != null && key != null && chain.length > 0)
					break;

			}
		}
		// When a chain was found but no key, a new 2048-bit RSA private key is generated and
		// stored with that chain instead.
		if (chain != null && chain.length > 0 && key == null) {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			keyPairGenerator.initialize(2048);
			KeyPair keyPair = keyPairGenerator.genKeyPair();
			key = keyPair.getPrivate();
		}
		if (chain != null && chain.length > 0 && key != null) {
			keyStore.setKeyEntry("simpleclicks", key, pwd.toCharArray(), chain);
			// Overwrites the keystore file it was loaded from, and the entry's key password is
			// pwd, not pkFilePWD.
			FileOutputStream fos = new FileOutputStream(keystore);
			keyStore.store(fos, pwd.toCharArray());
			fos.close();

		} else {
			// Reached when no non-empty chain was found, whether or not a key was.
			throw new Exception("No valid key or certificate found in this file.");
		}
	}

	/**
	 * Loads a X509Certificate given an alias from a PKCS12 keystore.
	 * 
	 * @param alias
	 * @param password
	 * @param keystore
	 * @return X509Certificate
	 * @throws Exception
	 */
	public static X509Certificate loadRootCa(String alias, char[] password, String keystore) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		keyStore.load(new FileInputStream(keystore), password);
		// getKey gives null for an absent alias, so the instanceof check also covers that case and
		// the method returns null.
		privateKey = (PrivateKey) keyStore.getKey(alias, password);
		if (privateKey instanceof PrivateKey) {
			X509Certificate certs = (X509Certificate) keyStore.getCertificate(alias);
			return certs;
		}
		return null;
	}

	/**
	 * Loads a X509Certificate given an alias from a JKS keystore.
	 * 
	 * @param alias
	 * @param password
	 * @param keystore
	 * @return X509Certificate
	 * @throws Exception
	 */
	public static X509Certificate loadCertificate(String alias, char[] password, String keystore) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("jks");
		keyStore.load(new FileInputStream(keystore), password);
		// Returns null when the alias is absent, and a certificate that is not X.509 makes the
		// cast throw ClassCastException.
		X509Certificate certs = (X509Certificate) keyStore.getCertificate(alias);
		return certs;
	}
}
