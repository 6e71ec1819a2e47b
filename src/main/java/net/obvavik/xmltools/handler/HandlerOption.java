/*
 * Ties an option key to the handler class that parses input and the model class that handler
 * fills, with all three fixed at construction. HandlerFactory instantiates both classes from it,
 * and toString shows only the key.
 */
package net.obvavik.xmltools.handler;

import net.obvavik.xmltools.model.DataModel;

public class HandlerOption {

	private final String option;

	private final Class<? extends XMLToolDefaultHandler<? extends DataModel>> handler;

	private final Class<? extends DataModel> model;

	public HandlerOption(String option, Class<? extends XMLToolDefaultHandler<? extends DataModel>> handler,
			Class<? extends DataModel> model) {
		this.option = option;
		this.handler = handler;
		this.model = model;
	}

	public String getOption() {
		return option;
	}

	public Class<? extends XMLToolDefaultHandler<? extends DataModel>> getHandler() {
		return handler;
	}

	public Class<? extends DataModel> getModel() {
		return model;
	}

	@Override
	public String toString() {
		return "HandlerOption [option=" + option + "]";
	}

}
