// Does the part of the platform that loads the caching plug-in, which can't be had here: binds the
// stand-in services from stubs/ and calls the plug-in's jobs.
package com.ibm.caching.service.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.iaas.RegistryProvider;
import com.ibm.maestro.iaas.RegistryService;
import com.ibm.maestro.iaas.ServiceProvisioner;
import com.ibm.maestro.iaas.ServiceProvisioner.StateAndDescription;
import com.ibm.maestro.model.transform.caching.CachingDeploymentTransformer;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the commands given as arguments, in order and in one process, each a command word and one
 * argument: registry DIR, external-registry DIR, create FILE, state FILE, delete FILE, the same three
 * with external-, and size N.
 */
public class PlatformExample {
	/**
	 * Maps Map to JSONObject and List to JSONArray, so objects and arrays nested in a file read
	 * here come back as the platform's JSON types rather than Jackson's default maps and lists;
	 * the same mapper writes registries and descriptions back out.
	 */
	private static final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
			.addAbstractTypeMapping(Map.class, JSONObject.class).addAbstractTypeMapping(List.class, JSONArray.class));

	/**
	 * Both provisioners get the same certificate service, registry service and common service, so
	 * certificates and registry entries made by one command are seen by later commands of the same
	 * run.
	 */
	public static void main(String[] args) throws Exception {
		// Prints each log record as its level and message on one line; it is set before any
		// logging because SimpleFormatter reads this property only once.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
		KeyStore outboundTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null makes an empty in-memory key store; a store that was never loaded
		// would refuse the certificates that create adds.
		outboundTrustStore.load(null, null);
		X509CertificateService certSvc = new X509CertificateService(outboundTrustStore);
		RegistryService registrySvc = new RegistryService();
		CommonService commonSvc = new CommonService();

		CacheServiceProvisioner internal = new CacheServiceProvisioner();
		internal.setCertService(certSvc);
		internal.setRegistryService(registrySvc);
		internal.setCommonService(commonSvc);
		CacheExternalServiceProvisioner external = new CacheExternalServiceProvisioner();
		external.setCertService(certSvc);
		external.setRegistryService(registrySvc);
		external.setCommonService(commonSvc);
		CacheRegistryProvider registryProvider = new CacheRegistryProvider();
		registryProvider.activate(null);
		CacheExternalRegistryProvider externalRegistryProvider = new CacheExternalRegistryProvider();
		externalRegistryProvider.activate(null);
		CachingDeploymentTransformer transformer = new CachingDeploymentTransformer();

		// Arguments are taken in pairs and an unpaired last one is ignored; since the registry
		// lives only in memory, "create a.json delete a.json" in one run succeeds, while "delete
		// a.json" alone gets the 404 that CacheServiceProvisionerTest expects.
		for (int i = 0; i + 1 < args.length; i += 2) {
			String command = args[i], arg = args[i + 1];
			boolean isExternal = command.startsWith("external-");
			ServiceProvisioner provisioner = isExternal ? external : internal;
			RegistryProvider provider = isExternal ? externalRegistryProvider : registryProvider;
			System.out.println("> " + command + " " + arg);
			try {
				// replace drops every "external-", so "external-size 5" runs size just as "size 5"
				// does, while an unknown word such as "external-foo" is reported whole.
				switch (command.replace("external-", "")) {
				case "registry":
					System.out.println(mapper.writeValueAsString(provider.getRegistry("1.0", documents(arg))));
					break;
				case "create":
					// With a null client the provisioner takes one from CommonService and closes
					// it itself, as CacheServiceProvisionerTest checks.
					print(provisioner.createService("caching", read(arg), null));
					break;
				case "state":
					print(provisioner.getServiceStateAndDescription("caching", read(arg), null));
					break;
				case "delete":
					print(provisioner.deleteService("caching", read(arg), null));
					break;
				case "size":
					// For "5" this prints "6400 MB, 2 containers", the values
					// CachingDeploymentTransformerTest expects.
					System.out.println(transformer.convertCachingVMSizeToMemory(arg) + " MB, "
							+ transformer.convertCachingVMSizeToContainers(arg) + " containers");
					break;
				default:
					System.out.println("Unknown command " + command);
				}
			} catch (Exception e) {
				// A failing command prints its exception class and message, and the loop goes on
				// to the next pair.
				System.out.println(e.getClass().getName() + ": " + e.getMessage());
			}
		}
	}

	private static JSONObject read(String file) throws Exception {
		return mapper.readValue(new File(file), JSONObject.class);
	}

	/**
	 * Every *.json file of the folder, keyed by its file name.
	 */
	private static Map<String, JSONObject> documents(String dir) throws Exception {
		Map<String, JSONObject> documents = new HashMap<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of(dir), "*.json")) {
			for (Path file : files) {
				// Keys are bare file names such as topology.json, the keys the registry providers
				// look documents up by; only the folder itself is read, not its subfolders.
				documents.put(file.getFileName().toString(), read(file.toString()));
			}
		}
		return documents;
	}

	private static void print(StateAndDescription result) throws Exception {
		System.out.println(result.state + " " + mapper.writeValueAsString(result.serviceDescription));
	}
}
