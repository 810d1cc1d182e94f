/*
 * Writes a MySQL store config, wrapped in a JSONResult, to JSON and reads it back. The JSON must
 * leave out the members named in the comment below. The copy must equal the original, and ddlPath
 * is also asserted on its own besides equals.
 */
package components.common.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import components.common.backend.JSONResult;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;

import org.junit.jupiter.api.Test;

class JSONMapperTest {

	@Test
	void configRoundTripKeepsFields() throws Exception {
		DataStoreConfig config = new DataStoreConfig();
		config.dbEngineType = DbEngineTypes.MySql.getValue();
		config.hostName = "localhost";
		config.port = "3306";
		config.password = "secret";
		config.secureConnection = true;
		config.ddlPath = "/opt/agent/ddl";
		JSONResult<DataStoreConfig> result = new JSONResult<DataStoreConfig>();
		result.addData(config);

		String json = JSONMapper.toJSON(result);
		// XmlTransient members (request, response, file based compact date) stay out
		assertFalse(json.contains("req") || json.contains("lastDbCompact") || json.contains("contentType"), json);

		// fromJSON receives both the wrapper class and the element class, so data items come back
		// as DataStoreConfig and the cast holds.
		JSONResult<?> read = JSONMapper.fromJSON(json, JSONResult.class, DataStoreConfig.class);
		DataStoreConfig copy = (DataStoreConfig) read.data.get(0);
		assertEquals(config, copy);
		assertEquals(config.ddlPath, copy.ddlPath);
	}
}
