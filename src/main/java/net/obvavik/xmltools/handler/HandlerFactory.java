/*
 * Builds a parse handler for a requested action. The string and Action overloads narrow down to a
 * HandlerOption. Its model class is instantiated and seeded from the parameters, and its handler
 * class is then constructed reflectively with that model and the parameters. The result is null
 * when no public two-argument constructor fits.
 */
package net.obvavik.xmltools.handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;

import net.obvavik.xmltools.Action;
import net.obvavik.xmltools.Parameters;
import net.obvavik.xmltools.model.DataModel;
import net.obvavik.xmltools.model.ReportVersionable;
import net.obvavik.xmltools.usage.model.UsageReportDataModel;
import net.obvavik.xmltools.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(HandlerFactory.class);

	public static XMLToolDefaultHandler<? extends DataModel> getHandler(String action, Parameters parameters)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			SecurityException {
		// Delegates to the Action overload, which throws IllegalArgumentException when it receives
		// a null Action.
		return getHandler(Action.get(action), parameters);
	}

	public static XMLToolDefaultHandler<? extends DataModel> getHandler(Action action, Parameters parameters)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			SecurityException {
		if (action == null) {
			throw new IllegalArgumentException("Option is not valid: " + action);
		}
		return getHandler(action.getHandler(), parameters);
	}

	public static XMLToolDefaultHandler<? extends DataModel> getHandler(HandlerOption option, Parameters parameters)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			SecurityException {

		XMLToolDefaultHandler<? extends DataModel> handler = null;

		if (option == null) {
			throw new IllegalArgumentException("Option is not valid: " + option);
		}

		// Class.newInstance needs an accessible no-argument constructor on the model class. A
		// fresh model is built on every call, so separately obtained handlers never share a model.
		DataModel model = option.getModel().newInstance();
		model.setTitle(parameters.getTitle());

		// Only usage-report models receive the group-url extra parameter.
		if (model instanceof UsageReportDataModel) {
			((UsageReportDataModel) model).setGroupURL(parameters.getExtraParameters().get("group-url"));
		}

		// Versionable models get the version extra parameter, and a blank version falls back to
		// "full".
		if (model instanceof ReportVersionable) {
			String version = parameters.getExtraParameters().get("version");
			if (StringUtils.isBlank(version)) {
				((ReportVersionable) model).setReportVersion("full");
			} else {
				((ReportVersionable) model).setReportVersion(version);
			}
		}

		// Only public constructors are examined. One fits when its first parameter type accepts
		// the model's runtime class and its second accepts Parameters. For example, (DataModel,
		// Parameters) fits any model, while (UsageReportDataModel, Parameters) rejects a
		// GenericXMLDataModel. Constructors with a different parameter count, such as one also
		// taking a PrintStream, are skipped. The loop does not stop at a match, so each fitting
		// constructor is invoked and a later one replaces the earlier result.
		for (Constructor<?> constructor : option.getHandler().getConstructors()) {

			Parameter[] constructorParameters = constructor.getParameters();

			LOGGER.debug("Constructor with {} parameters.", constructorParameters.length);

			// First parameter is the model and second the parameters
			if (constructorParameters != null && constructorParameters.length == 2) {

				Parameter parameter = constructorParameters[0];
				LOGGER.debug("First Constructor Parameter {}  and the model {}.", parameter.getType(), model.getClass());
				boolean isFirstRight = parameter.getType().isAssignableFrom(model.getClass());

				parameter = constructorParameters[1];
				LOGGER.debug("Second Constructor Parameter {}.", parameter.getType());
				boolean isSecondRight = parameter.getType().isAssignableFrom(Parameters.class);

				LOGGER.debug("Constructor Parameters Right? First: {} - Second {}.", isFirstRight, isSecondRight);
				if (isFirstRight && isSecondRight) {
					handler = (XMLToolDefaultHandler<?>) constructor.newInstance(model, parameters);
				}
			}
		}
		LOGGER.debug("Handler Instantiated: {}", handler != null);
		// Null when no constructor fitted.
		return handler;

	}
}
