/*
 * Renders the example design through BIRT's engine and checks the globals the report prints. The
 * first render uses a request with a login cookie and grants the report to that login's group; the
 * second uses no request. In the second case the viewer is -NOBODY- with only the * group, and
 * can_i is false.
 */
package cz.sytatia.inchange;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineConstants;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.junit.Test;

public class InchangeReportEventAdapterTest
{
	/** runs the example design in BIRT's engine with the viewer's request, as the report viewer does */
	static String render(Object request) throws Exception
	{
		// Each call starts the platform and builds a fresh engine, which is destroyed after the
		// run.
		EngineConfig config = new EngineConfig();
		Platform.startup(config);
		IReportEngine engine = ((IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);
		IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign("example/inchange_example.rptdesign"));
		// With a null request nothing is put in the app context; the second render checks that
		// case.
		if (request != null) task.getAppContext().put(EngineConstants.APPCONTEXT_BIRT_VIEWER_HTTPSERVET_REQUEST, request);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HTMLRenderOption options = new HTMLRenderOption();
		options.setOutputFormat("html");
		options.setOutputStream(out);
		task.setRenderOption(options);
		task.run();
		task.close();
		engine.destroy();
		return out.toString("UTF-8");
	}

	@Test
	public void theReportGetsTheViewersGlobals() throws Exception
	{
		// Deleting first keeps a row left by an earlier run from being duplicated by the insert.
		Fixtures.sql("delete from reporting.properties where grantee = 'report_readers'",
			"insert into reporting.properties values ('report', 'inchange_example', 'The example', 'report_readers')");
		String id = Fixtures.login("dana@example.com", "report_readers");

		String html = render(Fixtures.request(null, id));
		assertTrue(html, html.contains("login_id="+id+"; login=DANA; user=dana@example.com; groups=*,report_readers; report_name=inchange_example; can_i=true;"));

		html = render(null);
		assertTrue(html, html.contains("login_id=null; login=-NOBODY-; user=-NOBODY-; groups=*; report_name=inchange_example; can_i=false;"));
	}
}
