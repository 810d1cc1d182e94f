/*
 * Issues a server certificate signed by a root CA that is read from a PKCS12 store, and writes it
 * to a JKS store together with the root certificate. loadRootCa must run first, because it fills
 * the static privateKey that generateCSR and the certificate signer both use. generateCert
 * generates a fresh RSA key pair and builds the certificate with key identifiers, non-CA basic
 * constraints and subject alternative names for loopback, the local host, the given networks and
 * any extra names. It then rewrites the JKS file with the new key entry and reopens it to add the
 * CA as a certificate entry.
 */
package components.core.helpers;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.net.Network;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertGenerator {
	/**
	 * CA private key shared by every caller of the class; it is null until loadRootCa finds a key
	 * under the alias, and it signs both the CSR and the issued certificate.
	 */
	private static PrivateKey privateKey = null;

	public static void generateCert(String keystore, String pwd, String rootCa, List<Network> networks,
			List<String> extraDns, List<String> extraIp) throws Exception {

		Provider BC_PROVIDER = new BouncyCastleProvider();

		// When the alias holds no key, loadRootCa returns null, and the getSigAlgName call further
		// down throws NullPointerException.
		X509Certificate ca = loadRootCa("rootCa", "ROOT_CA_PASSWORD".toCharArray(), rootCa);
		// The CSR serves only as the source of the subject name; if generateCSR fails it returns
		// null, and csr.getSubject() throws.
		PKCS10CertificationRequest csr = CertGenerator.generateCSR(ca,
				"CN=" + Branding.agentShortName + ", O=Example Org, C=de");

		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair baseKeyPair = keyPairGenerator.genKeyPair();

		String issuerSigAlg = ca.getSigAlgName();
		// The issuer is the CA's own subject, so the new certificate links to the root in a chain.
		X500Name issuer = X500Name.getInstance(ca.getSubjectX500Principal().getEncoded());

		// new serial for base cert
		BigInteger serial = new BigInteger(32, new SecureRandom());

		// Validity is 1000*5*365*24*60*60 = 157,680,000,000 ms, which is 1825 days with no leap
		// days; the 1000L keeps the product in long arithmetic.
		JcaX509v3CertificateBuilder baseCertBuilder = new JcaX509v3CertificateBuilder(issuer, serial,
				new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis() + (1000L * 5 * 365 * 24 * 60 * 60)),
				csr.getSubject(), baseKeyPair.getPublic());

		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();

		baseCertBuilder.addExtension(Extension.subjectKeyIdentifier, false,
				utils.createSubjectKeyIdentifier(baseKeyPair.getPublic()));

		baseCertBuilder.addExtension(Extension.authorityKeyIdentifier, false,
				utils.createAuthorityKeyIdentifier(ca.getPublicKey()));

		// false marks an end-entity certificate that cannot sign others; the extension is
		// non-critical.
		baseCertBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));

		List<GeneralName> subjectAlternativeNames = new ArrayList<GeneralName>();
		subjectAlternativeNames.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
		subjectAlternativeNames.add(new GeneralName(GeneralName.dNSName, "localhost"));

		// The host name is added only when it differs from the address text, so an unresolved name
		// does not become a DNS entry that is really an IP.
		if (!InetAddress.getLocalHost().getHostName()
				.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
			subjectAlternativeNames.add(new GeneralName(GeneralName.dNSName, InetAddress.getLocalHost().getHostName()));
		}

		// A network whose address cannot be added is passed to ErrorHandler and skipped, so the
		// remaining names are still added.
		for (Network n : networks) {
			try {
				subjectAlternativeNames.add(new GeneralName(GeneralName.iPAddress, n.network.getAddress()));
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}
		// Null lists are skipped and empty ones add nothing; each entry is added as given, with no
		// deduplication.
		if (extraDns != null) {
			for (String generalName : extraDns) {
				subjectAlternativeNames.add(new GeneralName(GeneralName.dNSName, generalName));
			}
		}
		if (extraIp != null) {
			for (String generalName : extraIp) {
				subjectAlternativeNames.add(new GeneralName(GeneralName.iPAddress, generalName));
			}
		}

		GeneralNames subjectAltNames = new GeneralNames(subjectAlternativeNames.toArray(new GeneralName[subjectAlternativeNames.size()]));

		baseCertBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);

		// Signs with the CA's own signature algorithm and the CA private key loaded earlier.
		ContentSigner baseRootSigner = new JcaContentSignerBuilder(issuerSigAlg).build(privateKey);

		X509CertificateHolder baseCert = baseCertBuilder.build(baseRootSigner);

		// Stores the new public certificate.
		X509Certificate[] chain = new X509Certificate[1];
		// The key entry's chain holds only the new certificate; the root is stored later as a
		// separate entry.
		chain[0] = new JcaX509CertificateConverter().setProvider(BC_PROVIDER).getCertificate(baseCert);

		String alias = "simpleclicks";
		char[] password = pwd.toCharArray();

		// storeKeyAndCertificateChain starts from an empty store, so any existing contents of the
		// file are replaced.
		storeKeyAndCertificateChain(alias, password, keystore, baseKeyPair.getPrivate(), chain);

		// Append ROOT Certificate
		chain[0] = ca;

		alias = "rootCa";
		// A null key makes the root a trusted certificate entry, not a key entry.
		appendKeyAndCertificateChain(alias, password, keystore, null, chain);

		LogManager.logger.getLog().info("New self signed certificate generated and appended to jks store");
	}

	/**
	 * Generate CSR
	 * 
	 * @param ca
	 * @param subjectName
	 * @return PKCS10CertificationRequest
	 */
	private static PKCS10CertificationRequest generateCSR(X509Certificate ca, String subjectName) {
		PKCS10CertificationRequest csr = null;
		try {
			// The request carries the CA's public key and is signed with the CA private key using
			// SHA256withRSA; any failure goes to ErrorHandler and null is returned.
			PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
					new X500Principal(subjectName), ca.getPublicKey());
			JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
			ContentSigner signer = csBuilder.build(privateKey);
			csr = p10Builder.build(signer);
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		return csr;
	}

	/**
	 * Stores private key and certificate chain under an alias in a given keystore.
	 * 
	 * @param alias
	 * @param password
	 * @param keystore
	 * @param key
	 * @param chain
	 * @throws Exception
	 */
	private static void storeKeyAndCertificateChain(String alias, char[] password, String keystore, Key key,
			X509Certificate[] chain) throws Exception {
		// load(null, null) initializes an empty store, and the key entry is protected with the
		// same password as the store.
		KeyStore keyStore = KeyStore.getInstance("jks");
		keyStore.load(null, null);
		keyStore.setKeyEntry(alias, key, password, chain);
		keyStore.store(new FileOutputStream(keystore), password);

	}

	/**
	 * Appends private key (if given) and certificate chain under an alias in a given keystore.
	 * 
	 * @param alias
	 * @param password
	 * @param keystore
	 * @param key
	 * @param chain
	 * @throws Exception
	 */
	private static void appendKeyAndCertificateChain(String alias, char[] password, String keystore, Key key,
			X509Certificate[] chain) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("jks");
		// The file must already exist and open with this password, otherwise load throws.
		keyStore.load(new FileInputStream(keystore), password);
		if (key == null) {
			keyStore.setCertificateEntry(alias, chain[0]);
		} else {
			keyStore.setKeyEntry(alias, key, password, chain);
		}
		keyStore.store(new FileOutputStream(keystore), password);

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
		// getKey returns null when the alias is missing or is not a key entry.
		privateKey = (PrivateKey) keyStore.getKey(alias, password);
		// instanceof is false for null, so a certificate is returned only when a key was found.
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
		// Returns null when the alias is absent.
		X509Certificate certs = (X509Certificate) keyStore.getCertificate(alias);
		return certs;
	}
}
