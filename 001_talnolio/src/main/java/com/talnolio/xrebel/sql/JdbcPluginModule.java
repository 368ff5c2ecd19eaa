/*
 * Declares the JDBC plugin's bindings: JdbcModule as its core module, SQLCollector, and a set
 * binding for JdbcQueryHandler implementations.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sql.sdk.SQLCollector;

public class JdbcPluginModule extends PluginModule {

	public JdbcPluginModule() {
		super(XRebelPluginType.JDBC);
	}

	@Override
	protected void configure() {
		bindToCoreModule(JdbcModule.class);

		bind(SQLCollector.class);

		bindingSetOf(JdbcQueryHandler.class);
	}

}
