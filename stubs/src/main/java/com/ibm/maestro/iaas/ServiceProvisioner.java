// Stands in for the platform that loads the caching plug-in, which can't be had here.
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;

import org.apache.wink.client.RestClient;

/**
 * Creates, deletes and reports a shared service instance.
 */
public interface ServiceProvisioner {

	enum State {
		AVAILABLE, DELETED
	}

	class StateAndDescription {
		public State state;
		public JSONObject serviceDescription;

		public StateAndDescription(State state, JSONObject serviceDescription) {
			this.state = state;
			this.serviceDescription = serviceDescription;
		}
	}

	StateAndDescription createService(String name, JSONObject info, RestClient restClient) throws Exception;

	StateAndDescription deleteService(String name, JSONObject info, RestClient restClient) throws Exception;

	StateAndDescription getServiceStateAndDescription(String name, JSONObject info, RestClient restClient);
}
