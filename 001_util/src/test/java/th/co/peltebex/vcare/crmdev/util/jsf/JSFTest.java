/*
 * Tests the JSF helper classes on the MyFaces mock environment from AbstractJsfTestCase, which
 * sets up facesContext, request, response, session, servletContext and application before each
 * test. The tests cover the field-format validators, the phase listener's log lines, the static
 * accessors in FacesUtils, and the managed-bean and EL helpers. They also cover the component-tree
 * helpers, messages and events, and navigation, redirect and session ending. Scripts queued for
 * ICEfaces and PrimeFaces are checked last. Several helpers find components by id in the current
 * view root, so the tests build their tree under facesContext.getViewRoot() first.
 */
package th.co.peltebex.vcare.crmdev.util.jsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.application.FacesMessage;
import javax.faces.application.NavigationCase;
import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIInput;
import javax.faces.component.UIOutput;
import javax.faces.component.UIPanel;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.apache.myfaces.test.base.junit4.AbstractJsfTestCase;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockHttpSession;
import org.apache.myfaces.test.mock.MockPrincipal;
import org.junit.Test;
import org.primefaces.context.DefaultRequestContext;
import org.primefaces.context.RequestContext;

import com.icesoft.faces.context.effects.JavascriptContext;

import th.co.peltebex.vcare.crmdev.util.LogCapture;

public class JSFTest extends AbstractJsfTestCase {

	/**
	 * Plain bean placed in the request map so EL expressions such as #{bean.name} and #{bean.save}
	 * can resolve against it.
	 */
	public static class Bean {
		private String name = "initial";
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String save() { return "saved"; }
	}

	/**
	 * Collects events queued on the test button, letting the event helpers be checked without
	 * running the JSF lifecycle.
	 */
	private final List<FacesEvent> queued = new ArrayList<FacesEvent>();

	/** form(id=form) holding panel(id=panel) holding input(id=field) and command(id=button), and an output. */
	private UIForm buildTree() {
		// Children are attached to the live view root, so FacesUtils lookups that start from the
		// current FacesContext can see them.
		UIViewRoot root = facesContext.getViewRoot();
		UIForm form = new UIForm();
		form.setId("form");
		UIPanel panel = new UIPanel();
		panel.setId("panel");
		UIInput input = new UIInput();
		input.setId("field");
		// Overriding queueEvent records each event instead of handing it to the view root for
		// broadcast.
		UICommand button = new UICommand() {
			public void queueEvent(FacesEvent event) {
				queued.add(event);
			}
		};
		button.setId("button");
		UIOutput output = new UIOutput();
		output.setId("text");
		root.getChildren().add(form);
		form.getChildren().add(panel);
		panel.getChildren().add(input);
		panel.getChildren().add(button);
		form.getChildren().add(output);
		return form;
	}

	/**
	 * Checks that the value is refused with an error message whose summary and detail both equal
	 * the expected text.
	 */
	private static void assertRefused(Validator validator, String value, String message) {
		UIInput component = new UIInput();
		component.setId("fieldId");
		try {
			validator.validate(FacesContext.getCurrentInstance(), component, value);
			fail(value + " was accepted");
		} catch (ValidatorException e) {
			assertEquals(FacesMessage.SEVERITY_ERROR, e.getFacesMessage().getSeverity());
			assertEquals(message, e.getFacesMessage().getSummary());
			assertEquals(message, e.getFacesMessage().getDetail());
		}
	}

	@Test
	public void validatorsAcceptTheirPatternAndRefuseTheRest() {
		// Each row holds a validator, a value it must accept, a value it must reject, and a label.
		Object[][] cases = {
				{ new CCBSBanValidator(), "12345678", "1234567", "CCBS BAN" },
				{ new FriendAndFamilyNoEntValidator(), "021234567", "0212345678901", "FriendAndFamilyNo" },
				{ new FriendAndFamilyNoIndyValidator(), "0812345678", "081234567a", "FriendAndFamilyNo" },
				{ new PayChannelNumberValidator(), "12", "1", "PayChannelNumber" },
				{ new SubscriberNoValidator(), "66812345678", "+66812345678", "SubscriberNo" },
				{ new TrueBanValidator(), "123456789012", "12345678901", "TrueBan" },
				{ new TrueMoveBanValidator(), "123456789", "1234567890", "TrueMoveBan" } };
		for (Object[] c : cases) {
			Validator validator = (Validator) c[0];
			// The accepted value is validated against an input with no id set; no exception here
			// is the whole check.
			validator.validate(facesContext, new UIInput(), c[1]);
			UIInput component = new UIInput();
			component.setId("fieldId");
			try {
				validator.validate(facesContext, component, c[2]);
				fail(c[2] + " was accepted by " + validator);
			} catch (ValidatorException e) {
				assertEquals(FacesMessage.SEVERITY_ERROR, e.getFacesMessage().getSeverity());
				// Summary begins with the component id, for example "fieldId: " when the component
				// id is "fieldId".
				assertTrue(e.getFacesMessage().getSummary(), e.getFacesMessage().getSummary().startsWith("fieldId: "));
				assertTrue(e.getFacesMessage().getDetail(), e.getFacesMessage().getDetail().endsWith(" not in valid format."));
			}
		}
		// Expected message for a prefix that is too short: the component id, a Thai part and an
		// English part, joined by an HTML line break.
		String twoLanguages = "fieldId: Thai: \u0e01\u0e23\u0e38\u0e13\u0e32\u0e43\u0e2a\u0e48\u0e08\u0e33\u0e19\u0e27\u0e19 F&F Prefix number"
				+ " \u0e2d\u0e22\u0e48\u0e32\u0e07\u0e19\u0e49\u0e2d\u0e22 3 digits \u0e02\u0e36\u0e49\u0e19\u0e44\u0e1b.<br/>"
				+ "Eng: Please input the F&F Prefix number at least 3 digits.";
		assertRefused(new FriendAndFamilyNoEntValidator(), "5", twoLanguages);
		assertRefused(new FriendAndFamilyNoEntValidator(), "02", twoLanguages);
		// "0a" is as short as "02" but gets the format message, so a non-digit takes precedence
		// over the length rule.
		assertRefused(new FriendAndFamilyNoEntValidator(), "0a", "fieldId: FriendAndFamilyNo not in valid format.");
	}

	@Test
	public void phaseListenerLogsStartAndEndWithTheViewId() {
		LogCapture log = LogCapture.on(JSFPhaseListener.class);
		JSFPhaseListener listener = new JSFPhaseListener();
		// ANY_PHASE makes the listener run before and after every lifecycle phase.
		assertEquals(PhaseId.ANY_PHASE, listener.getPhaseId());
		facesContext.getViewRoot().setViewId("/page.xhtml");
		listener.beforePhase(new PhaseEvent(facesContext, PhaseId.RENDER_RESPONSE, lifecycle));
		// With no view root, the end line still prints and shows "null" as the view id.
		facesContext.setViewRoot(null);
		listener.afterPhase(new PhaseEvent(facesContext, PhaseId.RESTORE_VIEW, lifecycle));
		// Format is phase name, the phase ordinal (RENDER_RESPONSE 6, RESTORE_VIEW 1), a tab, then
		// the view id.
		assertEquals(Arrays.asList("START PHASE: RENDER_RESPONSE 6\t VIEW ID: /page.xhtml",
				"END PHASE: RESTORE_VIEW 1\t VIEW ID: null"), log.messages);
	}
	@Test
	public void contextsAndRequestData() throws Exception {
		assertSame(facesContext, FacesUtils.getFacesContext());
		assertSame(externalContext, FacesUtils.getExternalContext());
		assertSame(facesContext.getELContext(), FacesUtils.getELContext());
		assertSame(application, FacesUtils.getApplication());
		assertSame(application.getExpressionFactory(), FacesUtils.getExpressionFactory());
		assertSame(servletContext, FacesUtils.getServletContext());
		assertSame(request, FacesUtils.getHttpServletRequest());
		assertSame(response, FacesUtils.getHttpServletResponse());
		// Passing false returns the existing mock session without creating a new one.
		assertSame(session, FacesUtils.getHttpSession(false));
		facesContext.getViewRoot().setViewId("/home.xhtml");
		assertEquals("/home.xhtml", FacesUtils.getViewId());
		assertSame(facesContext.getViewRoot(), FacesUtils.getViewRoot());

		// Arguments are context path, servlet path, path info and query, so the request URI
		// becomes "/crm" + "/faces" + "/home.xhtml".
		request.setPathElements("/crm", "/faces", "/home.xhtml", "q=1");
		request.addParameter("customer", "42");
		request.addHeader("X-Channel", "web");
		assertEquals("42", FacesUtils.getRequestParameter("customer"));
		assertEquals("web", FacesUtils.getRequestHttpHeader().get("X-Channel"));
		assertEquals("/crm/faces/home.xhtml", FacesUtils.getRequestURI());
		assertEquals("/crm", FacesUtils.getContextPath());
		servletContext.addInitParameter("app.mode", "test");
		// Faces parameters are read from the servlet context init parameters.
		assertEquals("test", FacesUtils.getFacesParameter("app.mode"));

		assertNull(FacesUtils.getUserPrincipal());
		request.setUserPrincipal(new MockPrincipal("alice"));
		request.addUserRole("agent");
		// The helper returns the principal's name as a string, and null when no principal is set.
		assertEquals("alice", FacesUtils.getUserPrincipal());
		assertTrue(FacesUtils.isUserInRole("agent"));
		assertFalse(FacesUtils.isUserInRole("admin"));

		// With no message bundle configured on the application, the helper returns null rather
		// than throwing.
		assertNull(FacesUtils.getApplicationBundle(Locale.ENGLISH));
		application.setMessageBundle("th.co.peltebex.vcare.crmdev.util.resource.EnvironmentBundle");
		assertEquals("DEV", FacesUtils.getApplicationBundle(Locale.ENGLISH).getString("Environment"));
		application.addValidator("ccbsBan", CCBSBanValidator.class.getName());
		// The validator is created through the id it was registered under on the application.
		assertTrue(FacesUtils.createValidator("ccbsBan") instanceof CCBSBanValidator);
	}

	@Test
	public void expressionsAndManagedBeans() {
		Bean bean = new Bean();
		FacesUtils.setManagedBeanInRequest("bean", bean);
		FacesUtils.setManagedBeanInSession("sessionBean", "in session");
		FacesUtils.setManagedBeanInApplication("appBean", "in application");
		assertSame(bean, FacesUtils.getRequestMapValue("bean"));
		assertEquals("in session", FacesUtils.getSessionMapValue("sessionBean"));
		assertEquals("in application", FacesUtils.getApplicationMapValue("appBean"));
		// Session and application scoped values land as attributes on the underlying servlet
		// session and context.
		assertEquals("in session", session.getAttribute("sessionBean"));
		assertEquals("in application", servletContext.getAttribute("appBean"));

		assertSame(bean, FacesUtils.getManagedBean("bean"));
		// A dotted name is resolved as an EL path, so "bean.name" yields the bean's property
		// value.
		assertEquals("initial", FacesUtils.getManagedBean("bean.name"));
		assertEquals("initial", FacesUtils.createValueExpression("#{bean.name}", String.class).getValue(facesContext.getELContext()));
		// On a dotted name, reset sets the property to null; on a plain name, it removes the bean
		// from the request map.
		FacesUtils.resetManagedBean("bean.name");
		assertNull(bean.getName());
		FacesUtils.resetManagedBean("bean");
		assertNull(FacesUtils.getRequestMapValue("bean"));

		FacesUtils.setManagedBeanInRequest("bean", bean);
		bean.setName("bound");
		UIOutput output = new UIOutput();
		FacesUtils.setValueExpression(output, "value", "#{bean.name}");
		FacesUtils.setValueExpression(output, "title", null);
		// The value expression is resolved lazily, so the name set after binding ("bound") is the
		// one read.
		assertEquals("bound", output.getValue());
		FacesUtils.setMethodExpression(output, "onSave", "#{bean.save}");
		// The method expression is stored in the component's attribute map under "onSave";
		// invoking it calls save() and returns "saved".
		assertEquals("saved", ((javax.el.MethodExpression) output.getAttributes().get("onSave")).invoke(facesContext.getELContext(), null));
	}

	@Test
	public void componentTreeMessagesAndEvents() {
		UIForm form = buildTree();
		// Lookup by bare id searches the view tree, so nesting inside the form and panel does not
		// have to be spelled out.
		UIInput input = (UIInput) FacesUtils.findComponent("field");
		UIComponent button = FacesUtils.findComponent("button");
		assertEquals("panel", input.getParent().getId());
		assertNull(FacesUtils.findComponent("nothing"));
		List<String> ids = new ArrayList<String>();
		for (UIComponent c : FacesUtils.getAllChildComponent(form)) ids.add(c.getId());
		// Descendants come back depth-first in document order; the panel's children appear before
		// the form's later output.
		assertEquals(Arrays.asList("panel", "field", "button", "text"), ids);
		assertNull(FacesUtils.getAllChildComponent(null));
		assertSame(form, FacesUtils.getContainingForm(input));
		// UIForm is a naming container, so the input's client id gets the form id as a prefix.
		assertEquals("form:field", FacesUtils.getClientId(input));

		// Only input and command components get the disabled attribute; the output at "text" is
		// left without one.
		FacesUtils.setDisabledAllChildComponent(form, true);
		assertEquals(true, input.getAttributes().get("disabled"));
		assertEquals(true, button.getAttributes().get("disabled"));
		assertNull(FacesUtils.findComponent("text").getAttributes().get("disabled"));
		// Lookup here uses the full client id "form:field" rather than the bare id.
		FacesUtils.setDisabledComponent("form:field", false);
		assertEquals(false, input.getAttributes().get("disabled"));
		FacesUtils.setDisabledComponent(button, false);
		assertEquals(false, button.getAttributes().get("disabled"));
		FacesUtils.setRenderedComponent("form:text", false);
		assertFalse(FacesUtils.findComponent("text").isRendered());

		input.setSubmittedValue("typed");
		input.setValue("local");
		// Clearing from an ActionEvent on the button resets both the submitted and the local value
		// of the form's input.
		FacesUtils.clearForm(new ActionEvent(button));
		assertNull(input.getSubmittedValue());
		assertNull(input.getLocalValue());

		FacesUtils.invokeActionEvent("button");
		FacesUtils.invokeValueChangeEvent("button", "old", "new");
		// An unknown id queues nothing, so only the two earlier events are recorded.
		FacesUtils.invokeActionEvent("nothing");
		assertEquals(2, queued.size());
		assertTrue(queued.get(0) instanceof ActionEvent);
		assertSame(button, queued.get(0).getComponent());
		assertEquals("new", ((ValueChangeEvent) queued.get(1)).getNewValue());

		// Global messages keep insertion order: info at index 0, warn at 1, error at 2.
		FacesUtils.addInfoMessage("info");
		FacesUtils.addWarnMessage("warn");
		FacesUtils.addErrorMessage("error");
		FacesUtils.addInfoMessage("form:field", "field info");
		FacesUtils.addWarnMessage("form:field", "field warn");
		FacesUtils.addErrorMessage("form:field", "field error");
		List<FacesMessage> global = new ArrayList<FacesMessage>();
		((FacesContext) facesContext).getMessages(null).forEachRemaining(global::add);
		assertEquals(3, global.size());
		assertEquals(FacesMessage.SEVERITY_WARN, global.get(1).getSeverity());
		assertEquals("warn", global.get(1).getDetail());
		List<FacesMessage> field = new ArrayList<FacesMessage>();
		((FacesContext) facesContext).getMessages("form:field").forEachRemaining(field::add);
		// Messages for a client id keep the same order, so the error added last is at index 2 with
		// its text as the summary.
		assertEquals(FacesMessage.SEVERITY_ERROR, field.get(2).getSeverity());
		assertEquals("field error", field.get(2).getSummary());
	}

	@Test
	public void navigationRedirectAndSessionEnd() throws Exception {
		List<String> outcomes = new ArrayList<String>();
		// Replacing the handler records each outcome passed to handleNavigation; the other two
		// methods are stubs returning null.
		application.setNavigationHandler(new ConfigurableNavigationHandler() {
			public NavigationCase getNavigationCase(FacesContext context, String fromAction, String outcome) { return null; }
			public java.util.Map<String, java.util.Set<NavigationCase>> getNavigationCases() { return null; }
			public void handleNavigation(FacesContext context, String fromAction, String outcome) { outcomes.add(outcome); }
		});
		FacesUtils.performNavigation("home");
		assertEquals(Arrays.asList("home"), outcomes);

		UIViewRoot old = facesContext.getViewRoot();
		old.setViewId("/page.xhtml");
		// Builds a new view root with the same view id and asks JSF to go straight to rendering.
		FacesUtils.refreshViewRoot();
		assertTrue(facesContext.getViewRoot() != old);
		assertEquals("/page.xhtml", facesContext.getViewRoot().getViewId());
		assertTrue(facesContext.getRenderResponse());

		FacesUtils.redirect("/crm/next.xhtml");
		assertEquals("/crm/next.xhtml", response.getHeader("Location"));
		// After the redirect the response is marked complete, so the lifecycle stops for this
		// request.
		assertTrue(facesContext.getResponseComplete());

		// A fresh response is needed because the earlier redirect already set Location; without
		// it, the next check could pass on the stale header.
		response = new MockHttpServletResponse();
		externalContext.setResponse(response);
		FacesUtils.logout("/crm/login.xhtml");
		assertEquals("/crm/login.xhtml", response.getHeader("Location"));
		assertSessionInvalid(session);
		// The old session is now invalid, so a new one is attached to the request for killSession
		// to end.
		MockHttpSession next = new MockHttpSession(servletContext);
		request.setHttpSession(next);
		FacesUtils.killSession();
		assertSessionInvalid(next);
	}

	/**
	 * An invalidated servlet session throws IllegalStateException from getAttribute; reaching
	 * fail() means it is still live.
	 */
	private static void assertSessionInvalid(MockHttpSession httpSession) {
		try {
			httpSession.getAttribute("user");
			fail("the session is still valid");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void scriptsReachIcefacesAndPrimefaces() {
		// A null window name comes out as '_blank' in the generated window.open call.
		FacesUtils.icefacesPopupWindow("/crm/a.xhtml", null);
		FacesUtils.icefacesExecuteJavaScript("alert(1);");
		String calls = JavascriptContext.getJavascriptCalls(facesContext);
		assertTrue(calls, calls.contains("window.open('/crm/a.xhtml', '_blank');"));
		assertTrue(calls, calls.contains("alert(1);"));

		// Installs a PrimeFaces request context bound to this FacesContext, where the next two
		// calls queue their scripts.
		RequestContext.setCurrentInstance(new DefaultRequestContext(facesContext), facesContext);
		FacesUtils.primefacesPopupWindow("/crm/b.xhtml", "report");
		FacesUtils.primefacesExecuteJavaScript("alert(2);");
		// Scripts are kept in call order, and the given window name "report" is passed through
		// unchanged.
		assertEquals(Arrays.asList("window.open('/crm/b.xhtml', 'report');", "alert(2);"),
				RequestContext.getCurrentInstance().getScriptsToExecute());
	}
}
