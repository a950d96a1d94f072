/*
 * Handles "execute" elements while a template renders. It builds a DataSet from the element's
 * param attribute plus the current request parameters, and runs the data call named by the bld
 * attribute through InteractionBean. The result is stored as a JSON-derived object tree in a
 * request attribute named by the prefix attribute, where later template expressions can read it.
 * Failures are logged and rendering continues.
 */
package coreview.thymeleaf.dialect.processor;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.http.WebController;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.thymeleaf.Arguments;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.dom.Element;
import org.thymeleaf.processor.ProcessorResult;
import org.thymeleaf.processor.element.AbstractElementProcessor;

/**
 * bld处理器
 */
public class BldExecuteProcessor extends AbstractElementProcessor {
	public BldExecuteProcessor() {
		super("execute");
	}

	@Override
	protected ProcessorResult processElement(Arguments arguments, Element element) {
		final String bldPath = element.getAttributeValue("bld");
		final String prefix = element.getAttributeValue("prefix");
		final String param = element.getAttributeValue("param");

		WebContext ctx = (WebContext) arguments.getContext();
		// A local value: one instance of this processor serves concurrent renders.
		HttpServletRequest request = ctx.getHttpServletRequest();

		DataSet input = new DataSet();
		if (param != null) {
			// Pairs are split on "," and then on "="; a pair without exactly two parts is dropped,
			// so "a=1,b,c=2=3" keeps only a=1.
			String[] params = StringUtil.split(param, ",");
			for (String pairText : params) {
				String[] pair = StringUtil.split(pairText, "=");
				if (pair.length == 2) {
					input.put(pair[0], pair[1]);
				}
			}
		}
		// 将当前request的参数传入input中
		setInputDataSet(request, input);

		try {
			DataSet result = executeBld(input, bldPath);

			// Serialising to JSON and reading the root "$" turns the DataSet into plain maps and
			// lists.
			ReadContext dc = JsonPath.parse(result.toJSON());
			request.setAttribute(prefix, dc.read("$"));
		} catch (Exception e) {
			// On any failure the attribute is left unset, and the element still returns OK so the
			// page keeps rendering.
			e.printStackTrace();
			Logger.err.println(e);
		}

		return ProcessorResult.OK;
	}

	@Override
	public int getPrecedence() {
		return 0;
	}

	private DataSet executeBld(DataSet input, String bldPath) throws ResourceException {
		InteractionBean interactionBean = new InteractionBean();
		return interactionBean.execute(bldPath, input);
	}

	private DataSet getInputDataSet(HttpServletRequest req) {
		DataSet input = new DataSet();
		WebController.bind(req, input);
		return input;
	}

	/**
	 * 把req的参数都写入input中
	 * 
	 * @param req
	 * @param input
	 */
	private void setInputDataSet(HttpServletRequest req, DataSet input) {
		WebController.bind(req, input);
	}
}
