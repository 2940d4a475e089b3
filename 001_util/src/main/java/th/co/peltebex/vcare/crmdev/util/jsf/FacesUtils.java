/*
 * Wraps the current request's FacesContext in static shortcuts: reaching the external, EL and
 * servlet contexts, building EL expressions, and reading or writing scoped beans and request data.
 * It also finds and changes components in the view tree, queues messages and events, and sends
 * script, redirects or logout to the browser. Nearly every method starts from
 * FacesContext.getCurrentInstance(), so the methods work only on a thread that is serving a JSF
 * request. The tree helpers build on each other: findComponent and getAllChildComponent walk the
 * tree recursively, and the event, disable and form-reset methods rely on them. The class keeps no
 * state of its own.
 */
package th.co.peltebex.vcare.crmdev.util.jsf;

import com.icesoft.faces.context.effects.JavascriptContext;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.faces.application.Application;
import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.application.FacesMessage;
import javax.faces.application.ViewHandler;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.Validator;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.primefaces.context.RequestContext;

/**
 * @Description General JSF/faces (JAVASERVERFACE) tasks such as finding request
 *              parameters, managed beans, redirecting to new page, outputting
 *              errors to pages, etc - most are utiity methods doing a lot of
 *              the boring setup work.
 */
public class FacesUtils {

	/**
	 * @description get faces context from thread local
	 * @return FacesContext
	 */
	public static FacesContext getFacesContext() {
		// The instance is bound to the thread handling the current JSF request; on any other
		// thread getCurrentInstance() returns null, so callers of these helpers must be inside a
		// request.
		return FacesContext.getCurrentInstance();
	}

	/**
	 * @description get external context from thread local
	 * @return ExternalContext
	 */
	public static ExternalContext getExternalContext() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		return facesContext.getExternalContext();
	}

	/**
	 * @description get EL context from thread local
	 * @return ELContext
	 */
	public static ELContext getELContext() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		return facesContext.getELContext();
	}

	/**
	 * @description get viewRoot from thread local
	 * @return UIViewRoot
	 */
	public static UIViewRoot getViewRoot() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		return facesContext.getViewRoot();
	}

	/**
	 * @description get viewId
	 * @return String
	 */
	public static String getViewId() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		UIViewRoot uiViewRoot = facesContext.getViewRoot();
		return uiViewRoot.getViewId();
	}

	/**
	 * @description get application from thread local
	 * @return Application
	 */
	public static Application getApplication() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		return facesContext.getApplication();
	}

	/**
	 * @description get Expression Language factory from Application
	 * @return ExpressionFactory
	 */
	public static ExpressionFactory getExpressionFactory() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Application application = facesContext.getApplication();
		return application.getExpressionFactory();
	}

	/**
	 * @description Creates a MethodExpression from the current
	 *              ExpressionFactory.createMethodExpression(ELContext,
	 *              String, Class, Class[])
	 * @param expression
	 * @param expectedReturnType
	 * @param expectedParamTypes
	 * @return
	 */
	public static MethodExpression createMethodExpression(String expression,
			Class<?> expectedReturnType, Class<?>[] expectedParamTypes) {
		// The expression is parsed against the current ELContext; the types state what the target
		// method must return and accept, e.g. "#{bean.save}" with Object.class and an empty array
		// for a no-argument action.
		ExpressionFactory exprFactory = getExpressionFactory();
		return exprFactory.createMethodExpression(getELContext(), expression,
				expectedReturnType, expectedParamTypes);
	}

	/**
	 * @description Creates a ValueExpression from the current
	 *              ExpressionFactory.createValueExpression(ELContext, String,
	 *              Class)
	 * @param expression
	 * @param expectedType
	 * @return
	 */
	public static ValueExpression createValueExpression(String expression,
			Class<?> expectedType) {
		// expectedType controls coercion of the evaluated result; Object.class, as passed by
		// setValueExpression, leaves the value as the resolver returns it.
		ExpressionFactory exprFactory = getExpressionFactory();
		return exprFactory.createValueExpression(getELContext(), expression,
				expectedType);
	}

	/**
	 * @description Create a faces validator instance
	 * @param validatorID
	 * 
	 * @return Validator
	 */
	public static Validator createValidator(String validatorID) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Application app = facesContext.getApplication();
		// The id is looked up among the validators registered with the Application; an id with no
		// registration makes createValidator throw FacesException.
		return app.createValidator(validatorID);
	}

	/**
	 * @description This is a utility method that sets a JSF component's
	 *              name-value attribute using regular method signatures
	 * @param uiComponent
	 * @param name
	 * @param expression
	 */
	public static void setValueExpression(UIComponent uiComponent, String name,
			String expression) {
		// A null expression leaves any existing binding on the component untouched rather than
		// clearing it.
		if (expression == null)
			return;

		// Bound as an Object-typed ValueExpression, so the component evaluates it on each access
		// instead of holding a fixed value.
		uiComponent.setValueExpression(name,
				createValueExpression(expression, Object.class));
	}

	/**
	 * @description This is a utility method that sets a JSF component's
	 *              name-value method attribute using regular method signatures
	 * @param uiComponent
	 * @param name
	 * @param expression
	 * @param expectedReturnType
	 * @param expectedParamTypes
	 */
	public static void setMethodExpression(UIComponent uiComponent,
			String name, String expression, Class<?> expectedReturnType,
			Class<?>[] expectedParamTypes) {
		// A null expression leaves the component's attributes unchanged.
		if (expression == null)
			return;

		// The MethodExpression is stored in the generic attribute map under name, not through a
		// typed setter such as setActionExpression.
		uiComponent.getAttributes().put(
				name,
				createMethodExpression(expression, expectedReturnType,
						expectedParamTypes));
	}

	/**
	 * @description This is a utility method that sets a JSF component's
	 *              name-value method attribute using regular method signatures
	 * @param uiComponent
	 * @param name
	 * @param expression
	 */
	public static void setMethodExpression(UIComponent uiComponent,
			String name, String expression) {
		// Shortcut for a no-argument method whose result is taken as Object, e.g. an action
		// expression like "#{bean.reset}".
		setMethodExpression(uiComponent, name, expression, Object.class,
				new Class[0]);
	}

	/**
	 * @description Attempt to get the application message bundle.
	 * @param locale
	 *            The resource you are trying to load.
	 * @return ResourceBundle
	 * @throws MissingResourceException
	 */
	public static ResourceBundle getApplicationBundle(Locale locale)
			throws MissingResourceException {
		ResourceBundle resourceBundle = null;

		// Reads the message-bundle base name configured for the application; when none is
		// configured the method returns null instead of throwing.
		String bundleName = getApplication().getMessageBundle();
		if (bundleName != null) {
			// getBundle walks the usual locale fallback chain and throws MissingResourceException
			// when no bundle with that base name exists.
			resourceBundle = ResourceBundle.getBundle(bundleName, locale);
		}

		return resourceBundle;
	}

	/**
	 * @description redirect to new page
	 * @param url
	 * @throws IOException
	 */
	public static void redirect(String url) throws IOException {
		ExternalContext externalContext = getExternalContext();
		// ExternalContext.redirect also marks the response complete, so the remaining JSF
		// lifecycle phases are skipped for this request.
		externalContext.redirect(url);
	}

	/**
	 * @description Forcing navigation using referenced navigational page
	 * @param outcome
	 */
	public static void performNavigation(String outcome) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Application app = facesContext.getApplication();
		// The configured navigation handler must be a ConfigurableNavigationHandler; otherwise the
		// cast throws ClassCastException.
		ConfigurableNavigationHandler navHandler = (ConfigurableNavigationHandler) app
				.getNavigationHandler();
		// The outcome is resolved against the navigation rules from the current view, as if an
		// action had returned it.
		navHandler.performNavigation(outcome);
	}

	/**
	 * @description Simulate an action event listener invocation
	 * @param componentID
	 */
	public static void invokeActionEvent(String componentID) {
		// Looks up by bare id across the whole view via findComponent(String); an unknown id
		// queues nothing and raises no error.
		UIComponent uiComponent = findComponent(componentID);
		if (uiComponent != null) {
			ActionEvent actionEvent = new ActionEvent(uiComponent);
			// queue() hands the event to the component, so it is broadcast later in the lifecycle,
			// not during this call.
			actionEvent.queue();
		}
	}

	/**
	 * @description Simulate a value change event listener invocation
	 * @param componentID
	 * @param oldValue
	 * @param newValue
	 */
	public static void invokeValueChangeEvent(String componentID,
			Object oldValue, Object newValue) {
		// Same bare-id lookup as invokeActionEvent; oldValue and newValue are passed through
		// unchanged to listeners.
		UIComponent uiComponent = findComponent(componentID);
		if (uiComponent != null) {
			ValueChangeEvent valueChangeEvent = new ValueChangeEvent(
					uiComponent, oldValue, newValue);
			valueChangeEvent.queue();
		}
	}

	/**
	 * @description get base context path
	 * @return String
	 */
	public static String getContextPath() {
		ExternalContext externalContext = getExternalContext();
		// Returns the web application's context path, e.g. "/testapp" for the request shown on
		// getRequestURI.
		return externalContext.getRequestContextPath();
	}

	/**
	 * @description Get the basic request URI. For example, if user has requested
	 *              http://localhost:8080/testapp/welcome.faces on the server,
	 *              this would return /testapp/welcome.faces.
	 * @return String
	 */
	public static String getRequestURI() {
		// Stays null when the underlying request is not an HttpServletRequest.
		String requestURI = null;
		HttpServletRequest httpRequest = getHttpServletRequest();
		if (httpRequest != null) {
			requestURI = httpRequest.getRequestURI();
		}
		return requestURI;
	}

	/**
	 * @description get servlet context via ExternalContext
	 * 
	 * @return ServletContext
	 */
	public static ServletContext getServletContext() {
		ExternalContext externalContext = getExternalContext();
		// The cast assumes a servlet container, where getContext() is the ServletContext.
		return (ServletContext) externalContext.getContext();
	}

	/**
	 * With isCreate false, returns null when no session exists yet; with true, a session is
	 * created if none exists.
	 */
	public static HttpSession getHttpSession(boolean isCreate) {
		ExternalContext externalContext = getExternalContext();
		return (HttpSession) externalContext.getSession(isCreate);
	}

	/**
	 * @description Get the ServletRequest associated with the request into JSF.
	 * @return HttpServletRequest
	 */
	public static HttpServletRequest getHttpServletRequest() {
		HttpServletRequest httpRequest = null;

		ExternalContext externalContext = getExternalContext();
		Object request = externalContext.getRequest();
		// The instanceof test guards the cast, so a non-HTTP request yields null instead of an
		// exception.
		if (request instanceof HttpServletRequest) {
			httpRequest = (HttpServletRequest) request;
		}

		return httpRequest;
	}

	public static HttpServletResponse getHttpServletResponse() {
		HttpServletResponse httpResponse = null;

		ExternalContext externalContext = getExternalContext();
		Object response = externalContext.getResponse();
		// Same guard as getHttpServletRequest: a non-HTTP response yields null.
		if (response instanceof HttpServletResponse) {
			httpResponse = (HttpServletResponse) response;
		}

		return httpResponse;
	}

	/**
	 * @description get a managed bean defined by a managed-bean entry in the
	 *              faces-config.xml file. Eg: #{loginForm}, #{loginForm.login}
	 * @param beanName
	 * @return Object
	 */
	public static Object getManagedBean(String beanName) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ELContext elContext = facesContext.getELContext();
		ExpressionFactory exprFactory = facesContext.getApplication()
				.getExpressionFactory();
		// The name is wrapped as "#{name}", e.g. "loginForm" becomes "#{loginForm}"; evaluating it
		// lets the EL resolvers find the bean in any scope and create a managed bean on first use.
		// A dotted name such as "loginForm.login" returns that property instead.
		ValueExpression valueExpr = exprFactory.createValueExpression(
				elContext, getJsfEL(beanName), Object.class);
		return valueExpr.getValue(elContext);
	}

	/**
	 * @description Resets the managed bean by setting its value to null
	 * @param beanName
	 */
	public static void resetManagedBean(String beanName) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ELContext elContext = facesContext.getELContext();
		ExpressionFactory exprFactory = facesContext.getApplication()
				.getExpressionFactory();
		ValueExpression valueExpr = exprFactory.createValueExpression(
				elContext, getJsfEL(beanName), Object.class);
		// Assigns null through the same "#{name}" expression, so the EL resolver that owns the
		// name carries out the write; with a dotted name this sets that property to null.
		valueExpr.setValue(elContext, null);
	}

	/**
	 * @description assign managed bean into application scope
	 * @param beanName
	 * @param managedBean
	 */
	public static void setManagedBeanInApplication(String beanName,
			Object managedBean) {
		ExternalContext externalContext = getExternalContext();
		// Puts the object straight into the scope map, replacing anything already stored under
		// beanName; no managed-bean creation or injection takes place.
		externalContext.getApplicationMap().put(beanName, managedBean);
	}

	/**
	 * @description assign managed bean into session scope
	 * @param beanName
	 * @param managedBean
	 */
	public static void setManagedBeanInSession(String beanName,
			Object managedBean) {
		ExternalContext externalContext = getExternalContext();
		// Same direct put as setManagedBeanInApplication, but into the current user's session map,
		// which needs a session to exist or be creatable.
		externalContext.getSessionMap().put(beanName, managedBean);
	}

	/**
	 * @description assign managed bean into request scope
	 * @param beanName
	 * @param managedBean
	 */
	public static void setManagedBeanInRequest(String beanName,
			Object managedBean) {
		ExternalContext externalContext = getExternalContext();
		// Same direct put into the request map, so the object lives only until this request ends.
		externalContext.getRequestMap().put(beanName, managedBean);
	}

	/**
	 * @description Get the HTTP Request Headers
	 * @return
	 */
	public static Map<String, String> getRequestHttpHeader() {
		ExternalContext externalContext = getExternalContext();
		// Each header name maps to its first value only.
		return externalContext.getRequestHeaderMap();
	}

	/**
	 * @description Get the param value - from HTTP request
	 * @param name
	 * @return String
	 */
	public static String getRequestParameter(String name) {
		ExternalContext externalContext = getExternalContext();
		// The parameter map keeps only the first value of a multi-valued parameter; an absent name
		// gives null.
		return externalContext.getRequestParameterMap().get(name);
	}

	/**
	 * @description read value from request scope - bean, String, etc
	 * @param name
	 * @return Object
	 */
	public static Object getRequestMapValue(String name) {
		ExternalContext externalContext = getExternalContext();
		return externalContext.getRequestMap().get(name);
	}

	/**
	 * @description read value from session scope - bean, String, etc
	 * @param name
	 * @return Object
	 */
	public static Object getSessionMapValue(String name) {
		ExternalContext externalContext = getExternalContext();
		return externalContext.getSessionMap().get(name);
	}

	/**
	 * @description read value from application scope - bean, String, etc
	 * @param name
	 * @return Object
	 */
	public static Object getApplicationMapValue(String name) {
		ExternalContext externalContext = getExternalContext();
		return externalContext.getApplicationMap().get(name);
	}

	/**
	 * @description get additional action attributes from JSF tags. Eg:
	 *              &lt;f:attribute name="id" value="workItemId" /&gt;
	 * @param event
	 * @param name
	 * @return String
	 */
	public static String getActionAttribute(ActionEvent event, String name) {
		UIComponent uiComp = event.getComponent();
		// The attribute must be a String for the cast to succeed; an absent attribute gives null.
		return (String) uiComp.getAttributes().get(name);
	}

	/**
	 * @description get component value through Ajax event
	 * @param event
	 * @return Object
	 */
	public static Object getComponentValue(AjaxBehaviorEvent event) {
		UIComponent uiComp = event.getComponent();
		// The event's source must be a UIInput, or the cast throws ClassCastException; getValue
		// returns the local value if set, otherwise the bound value.
		UIInput uiInput = (UIInput) uiComp;

		return uiInput.getValue();
	}

	/**
	 * @description get faces component by component ID and set disabled
	 *              attribute true/false
	 * @param clientId
	 * @param disabled
	 */
	public static void setDisabledComponent(String clientId, boolean disabled) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		UIViewRoot viewRoot = facesContext.getViewRoot();
		// viewRoot.findComponent takes a search expression relative to the root, such as
		// "form:field", whereas findComponent(String) in this class matches a bare id anywhere in
		// the tree; an unmatched expression changes nothing.
		UIComponent uiComponent = viewRoot.findComponent(clientId);
		if (uiComponent != null) {
			// Boxed to Boolean and stored under the "disabled" attribute key.
			uiComponent.getAttributes().put("disabled", disabled);
		}
	}

	/**
	 * @description get faces component by UIComponent and set disabled
	 *              attribute true/false
	 * @param uiComp
	 * @param disabled
	 */
	public static void setDisabledComponent(UIComponent uiComp,
			boolean disabled) {
		if (uiComp != null) {
			uiComp.getAttributes().put("disabled", disabled);
		}
	}

	/**
	 * @description get faces component by UIComponent and set disabled all
	 *              child attribute true/false
	 * @param uiComp
	 * @param disabled
	 */
	public static void setDisabledAllChildComponent(UIComponent uiComp,
			boolean disabled) {
		// Collects every descendant through child lists in document order; a null uiComp gives a
		// null list, so nothing is disabled.
		List<UIComponent> uiComponentList = FacesUtils
				.getAllChildComponent(uiComp);
		if (uiComponentList != null) {
			for (UIComponent uiComponent : uiComponentList) {
				// Only input and command components are changed; containers and output components
				// in the subtree keep their current "disabled" attribute.
				if (uiComponent instanceof UIInput) {
					uiComponent.getAttributes().put("disabled", disabled);
				} else if (uiComponent instanceof UICommand) {
					uiComponent.getAttributes().put("disabled", disabled);
				}
			}
		}
	}

	/**
	 * @description get faces component by component ID and set rendered
	 *              attribute true/false
	 * @param clientId
	 * @param rendered
	 */
	public static void setRenderedComponent(String clientId, boolean rendered) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		UIViewRoot viewRoot = facesContext.getViewRoot();

		// Same search-expression lookup as setDisabledComponent(String, boolean); rendered=false
		// stops the component and its whole subtree from rendering.
		UIComponent uiComponent = viewRoot.findComponent(clientId);
		if (uiComponent != null) {
			uiComponent.setRendered(rendered);
		}
	}

	/**
	 * @description looks up the value of an Application initParameter by name
	 * @param parameter
	 * @return String
	 */
	public static String getFacesParameter(String parameter) {
		ServletContext servletContext = getServletContext();
		// Reads a context-param from the web deployment descriptor; returns null when that name is
		// not defined.
		return servletContext.getInitParameter(parameter);
	}

	/**
	 * @description Convenience method to add a message for clientId
	 * @param clientId
	 * @param severity
	 * @param msg
	 */
	public static void addFacesMessage(String clientId,
			FacesMessage.Severity severity, String msg) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		// The same text serves as summary and detail; a null clientId makes it a global message
		// not tied to any component.
		facesContext.addMessage(clientId, new FacesMessage(severity, msg, msg));
	}

	/**
	 * @description Convenience method to add GLOBAL info message
	 * @param msg
	 */
	public static void addInfoMessage(String msg) {
		addFacesMessage(null, FacesMessage.SEVERITY_INFO, msg);
	}

	/**
	 * @description Convenience method to add info message for clientId
	 * @param clientId
	 * @param msg
	 */
	public static void addInfoMessage(String clientId, String msg) {
		addFacesMessage(clientId, FacesMessage.SEVERITY_INFO, msg);
	}

	/**
	 * @description Convenience method to add GLOBAL warning message
	 * @param msg
	 */
	public static void addWarnMessage(String msg) {
		addFacesMessage(null, FacesMessage.SEVERITY_WARN, msg);
	}

	/**
	 * @description Convenience method to add warning message for clientId
	 * @param clientId
	 * @param msg
	 */
	public static void addWarnMessage(String clientId, String msg) {
		addFacesMessage(clientId, FacesMessage.SEVERITY_WARN, msg);
	}

	/**
	 * @description Convenience method to add GLOBAL error message
	 * @param msg
	 */
	public static void addErrorMessage(String msg) {
		addFacesMessage(null, FacesMessage.SEVERITY_ERROR, msg);
	}

	/**
	 * @description Convenience method to add error message for clientId
	 * @param clientId
	 * @param msg
	 */
	public static void addErrorMessage(String clientId, String msg) {
		addFacesMessage(clientId, FacesMessage.SEVERITY_ERROR, msg);
	}

	/**
	 * @description converts regular "name" to something like "#{name}"
	 * @param value
	 * @return String
	 */
	private static String getJsfEL(String value) {
		// Plain concatenation without escaping: "loginForm" becomes "#{loginForm}".
		return "#{" + value + "}";
	}

	/**
	 * @description get component's client id
	 * @param uiComp
	 * @return
	 */
	public static String getClientId(UIComponent uiComp) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		return uiComp.getClientId(facesContext);
	}

	/**
	 * @description recursively find component by id from given context object
	 * @param uiComp
	 * @param id
	 * @return UIComponent
	 */
	public static UIComponent findComponent(UIComponent uiComp, String id) {
		// Compares against getId(), the short id, so when ids repeat in different naming
		// containers the first match in depth-first pre-order wins; id must not be null.
		if (id.equals(uiComp.getId()))
			return uiComp;
		// Facets are searched as well as ordinary children.
		Iterator<UIComponent> kids = uiComp.getFacetsAndChildren();
		while (kids.hasNext()) {
			UIComponent found = findComponent(kids.next(), id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * @description finds given component id by searching the tree below the
	 *              ViewRoot
	 * @param id
	 * @return UIComponent
	 */
	public static UIComponent findComponent(String id) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		UIViewRoot uiViewRoot = facesContext.getViewRoot();
		// Starts the search at the view root, which is itself compared first; returns null when no
		// component has that id.
		return findComponent(uiViewRoot, id);
	}

	/**
	 * @description get all child UIComponentList from parent UIComponent
	 * @param uiComp
	 * @return List<UIComponent>
	 */
	public static List<UIComponent> getAllChildComponent(UIComponent uiComp) {
		// Null input gives null and a leaf gives an empty list, so callers must handle both.
		List<UIComponent> uiComponentList = null;
		if (uiComp != null) {
			uiComponentList = new ArrayList<UIComponent>();
			
			List<UIComponent> childUICompList = uiComp.getChildren();
			List<UIComponent> grandchildUICompList = null;
			if (childUICompList != null) {
				for (UIComponent childUIComp : childUICompList) {
					uiComponentList.add(childUIComp);
					
					// Each child is followed at once by its own descendants, giving pre-order:
					// children A (holding A1, A2) and B produce [A, A1, A2, B]. Facets are not
					// visited, and uiComp itself is not included.
					grandchildUICompList = FacesUtils.getAllChildComponent(childUIComp);
					if(grandchildUICompList != null){
						// Inserting at size() is a plain append, keeping the
						// child-then-descendants order.
						uiComponentList.addAll(uiComponentList.size(), grandchildUICompList);
					}
				}
			}

		}

		return uiComponentList;
	}

	/**
	 * @description get the closest form ancestor of uiComp
	 * @param uiComp
	 * @return UIComponent
	 */
	public static UIComponent getContainingForm(UIComponent uiComp) {
		// Climbs one parent per call until the parent is a UIForm, so the component must sit
		// inside a form.
		if (!(uiComp.getParent() instanceof UIForm)) {
			return getContainingForm(uiComp.getParent());
		} else {
			return uiComp.getParent();
		}
	}

	/**
	 * @description for each EditableValueHolder in formComp tree, call
	 *              resetValue, resetting the value to its initial value and
	 *              clearing the UIInput.submittedValue property
	 * @param formComp
	 */
	public static void clearEditableValueHolders(UIComponent formComp) {
		// Recurses through facets and children; the component passed in is not reset itself, only
		// its descendants.
		Iterator<UIComponent> iterator = formComp.getFacetsAndChildren();
		while (iterator.hasNext()) {
			UIComponent component = iterator.next();
			if (component instanceof EditableValueHolder) {
				((EditableValueHolder) component).resetValue();
			}
			clearEditableValueHolders(component);
		}
	}

	/**
	 * @description reset all EditableValueHolder from parent component
	 *              "UIForm"
	 * @param event
	 */
	public static void clearForm(ActionEvent event) {
		// The component that fired the event must sit inside a UIForm; every editable descendant
		// of that form is then reset.
		UIComponent formComp = getContainingForm(event.getComponent());
		clearEditableValueHolders(formComp);
	}

	/**
	 * @description creates a new UIViewRoot, updates the FacesContext, and
	 *              assigns a flag indicating that the Render Response phase
	 *              should be called
	 */
	public static void refreshViewRoot() {
		FacesContext facesContext = FacesUtils.getFacesContext();
		// creates a new UIViewRoot
		Application application = facesContext.getApplication();
		ViewHandler viewHandler = application.getViewHandler();
		// A fresh tree for the same view id drops submitted values, validation state and any
		// programmatic changes held by the old tree.
		UIViewRoot viewRoot = viewHandler.createView(facesContext, facesContext
				.getViewRoot().getViewId());

		// updates the FacesContext
		facesContext.setViewRoot(viewRoot);

		// assigns a flag indicating that the Render Response phase should be
		// called
		facesContext.renderResponse();
	}

	/**
	 * @description use javascript to call populate for new browser (IceFaces)
	 * @param url
	 *            - full page path and name
	 * @param windowName
	 *            - null/''
	 */
	public static void icefacesPopupWindow(String url, String windowName) {
		// A null or empty name falls back to "_blank", opening a new window each time; a fixed
		// name reuses that window.
		if (windowName == null || "".equals(windowName)) {
			windowName = "_blank";
		}
		// url and windowName are placed between single quotes as given; url "/app/a.jsf" with no
		// name yields window.open('/app/a.jsf', '_blank');.
		String javascript = new StringBuilder().append("window.open('")
				.append(url).append("', '").append(windowName).append("');")
				.toString();

		icefacesExecuteJavaScript(javascript);
	}

	/**
	 * @description use javascript execute for IceFaces
	 * @param javascript
	 *            - javascript call
	 */
	public static void icefacesExecuteJavaScript(String javascript) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		// Registers the script with the ICEfaces JavascriptContext for the current FacesContext so
		// it is sent to the browser with the response.
		JavascriptContext.addJavascriptCall(facesContext, javascript);
	}

	/**
	 * @description use javascript to call populate for new browser (Primefaces)
	 * @param url
	 *            - full page path and name
	 * @param windowName
	 *            - null/''
	 */
	public static void primefacesPopupWindow(String url, String windowName) {
		// Same window-name fallback as icefacesPopupWindow.
		if (windowName == null || "".equals(windowName)) {
			windowName = "_blank";
		}
		// Same script shape as icefacesPopupWindow; only the delivery through PrimeFaces differs.
		String javascript = new StringBuilder().append("window.open('")
				.append(url).append("', '").append(windowName).append("');")
				.toString();

		primefacesExecuteJavaScript(javascript);
	}

	/**
	 * @description use javascript execute for Primefaces
	 * @param javascript
	 *            - javascript call
	 */
	public static void primefacesExecuteJavaScript(String javascript) {
		RequestContext reqContext = RequestContext.getCurrentInstance();
		// execute() adds the script to the current PrimeFaces request context for the browser to
		// run when the response is processed.
		reqContext.execute(javascript);
	}

	/**
	 * @description return login_name from HttpServletRequest.getUserPrincipal()
	 * @return String
	 */
	public static String getUserPrincipal() {
		String loginName = null;
		// Null when the request is not HTTP or no user is authenticated.
		HttpServletRequest httpRequest = getHttpServletRequest();
		if (httpRequest != null) {
			Principal principal = httpRequest.getUserPrincipal();
			if (principal != null) {
				loginName = principal.getName();
			}
		}

		return loginName;
	}

	/**
	 * @description return true if the user has role
	 * @param roleName
	 * @return boolean
	 */
	public static boolean isUserInRole(String roleName) {
		HttpServletRequest httpRequest = getHttpServletRequest();
		// Needs a servlet request: getHttpServletRequest() returns null otherwise, and this call
		// then throws NullPointerException.
		return httpRequest.isUserInRole(roleName);
	}

	/**
	 * @description clear all session data
	 */
	public static void killSession() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext externalContext = facesContext.getExternalContext();
		// Invalidating drops every session attribute, including session-scoped beans; a later
		// getHttpSession(true) starts a new session.
		externalContext.invalidateSession();
	}

	/**
	 * @description logout and quickly redirect to a new url/page
	 * @param url
	 * @throws IOException
	 */
	public static void logout(String url) throws IOException {
		FacesContext facesContext = FacesContext.getCurrentInstance();

		ExternalContext externalContext = facesContext.getExternalContext();
		// The session is invalidated before redirecting so the follow-up request arrives without
		// it; redirect then completes the response.
		externalContext.invalidateSession();
		externalContext.redirect(url);
	}

}
