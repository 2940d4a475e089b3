/*
 * Logs a line before and after every JSF lifecycle phase, giving the phase id and the current view
 * id. This traces each request through the lifecycle.
 */
package th.co.peltebex.vcare.crmdev.util.jsf;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.apache.log4j.Logger;

public class JSFPhaseListener implements PhaseListener {
	/**
	 * PhaseListener extends Serializable, hence the version id.
	 */
	private static final long serialVersionUID = 1L;

	private Logger logger = Logger.getLogger(JSFPhaseListener.class);

	@Override
	public void afterPhase(PhaseEvent event) {
		String viewID = null;
		FacesContext facesContext = event.getFacesContext();
		UIViewRoot uiViewRoot = facesContext.getViewRoot();
		// The view root can still be missing, e.g. before Restore View has built it, in which case
		// the view id is logged as null.
		if (uiViewRoot != null) {
			viewID = uiViewRoot.getViewId();
		}
		logger.info(new StringBuilder().append("END PHASE: ")
				.append(event.getPhaseId()).append("\t VIEW ID: ")
				.append(viewID).toString());

	}

	@Override
	public void beforePhase(PhaseEvent event) {
		String viewID = null;
		FacesContext facesContext = event.getFacesContext();
		UIViewRoot uiViewRoot = facesContext.getViewRoot();
		if (uiViewRoot != null) {
			viewID = uiViewRoot.getViewId();
		}

		logger.info(new StringBuilder().append("START PHASE: ")
				.append(event.getPhaseId()).append("\t VIEW ID: ")
				.append(viewID).toString());
	}

	@Override
	public PhaseId getPhaseId() {
		// ANY_PHASE makes the lifecycle call beforePhase and afterPhase around all six phases.
		return PhaseId.ANY_PHASE;
	}

}
