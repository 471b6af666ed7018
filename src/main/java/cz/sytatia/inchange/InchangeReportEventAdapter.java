/*
 * BIRT report event handler that, before the report factory runs, resolves the current web user's
 * policy through MemCache and publishes it as report global variables, including whether that user
 * may run this report. The resolved UserAndGroups stays in ug for later reads through getUg.
 */
package cz.sytatia.inchange;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.element.IReportDesign;
import org.eclipse.birt.report.engine.api.script.eventadapter.ReportEventAdapter;

public class InchangeReportEventAdapter extends ReportEventAdapter {

	UserAndGroups ug;

	public UserAndGroups getUg() {
		return ug;
	}
		
	// extracts the report name from ".../name.rptdesign"
	static Pattern pattern = Pattern.compile(".*/([^.]*)\\.rptdesign");

	
	@Override
	public void beforeFactory(IReportDesign report, IReportContext reportContext) {
		Matcher m = pattern.matcher(reportContext.getReportRunnable().getReportName());
		// Keeps only the captured name, e.g. "/reports/sales/monthly.rptdesign" becomes "monthly";
		// a name that does not match is left unchanged.
		String reportName = m.replaceFirst("$1");
		
		try {
			super.beforeFactory(report, reportContext);
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		HttpServletRequest request = (HttpServletRequest) reportContext.getHttpServletRequest();
		ug = MemCache.getPolicy(request, null);
		// login_id is always set, to null without a policy; report_name and can_i exist only for
		// resolved users, so report scripts must allow for them being unset.
		reportContext.setGlobalVariable("login_id", ug != null ? ug.getCookiestring() : null);
		if (ug != null) {
			reportContext.setGlobalVariable("login", ug.getLogin());
			reportContext.setGlobalVariable("user", ug.getUser());
			reportContext.setGlobalVariable("groups", ug.getGroupsString());
			reportContext.setGlobalVariable("report_name", reportName);
			reportContext.setGlobalVariable("can_i",  ug.isPropEnabled("report", reportName));
		} else {
			// Placeholder values for a request without a resolved policy.
			reportContext.setGlobalVariable("user", "-NA-");
			reportContext.setGlobalVariable("groups", "*");
		}
	}
	
}
