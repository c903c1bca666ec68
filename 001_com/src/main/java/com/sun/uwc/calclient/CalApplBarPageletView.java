/*
 * Builds the calendar application bar: a combo box of calendars grouped as actions, owned,
 * subscribed, groups and temporary calendars, a static field holding the calendar type, and a
 * selection button. On display, beginDisplay takes the current calendar id from the request or the
 * page session and, while _reqCtx is still null, calls initializeData to load the option lists,
 * resolve any temporary calendar and derive the type. It then fills the children and writes calid,
 * caltype and temporaryCalendars back to the page session for the next request. When the button is
 * submitted, handleCalendarSelectionRequest reruns initializeData for the chosen id and redirects
 * to a view URL carrying those values. The beginXxxDisplay methods answer JSP display conditions
 * from flags that initializeData sets, so before it runs they return the field defaults.
 */
package com.sun.uwc.calclient;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.model.ModelControlException;
import com.meltatra.jato.view.RequestHandlingViewBase;
import com.meltatra.jato.view.View;
import com.meltatra.jato.view.ViewBeanBase;
import com.meltatra.jato.view.event.ChildDisplayEvent;
import com.meltatra.jato.view.event.DisplayEvent;
import com.meltatra.jato.view.event.JspDisplayEvent;
import com.meltatra.jato.view.event.RequestInvocationEvent;
import com.meltatra.jato.view.html.Button;
import com.meltatra.jato.view.html.Option;
import com.meltatra.jato.view.html.OptionList;
import com.meltatra.jato.view.html.StaticTextField;
import com.sun.uwc.common.UWCApplicationHelper;
import com.sun.uwc.common.UWCException;
import com.sun.uwc.common.UWCUserHelper;
import com.sun.uwc.common.util.UWCConstants;
import com.sun.uwc.common.util.UWCLogger;
import com.sun.uwc.common.util.UWCUtils;
import com.sun.uwc.common.view.UWCComboBox;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>CalApplBarPageletView</p>
 */
public class CalApplBarPageletView extends RequestHandlingViewBase
{
        /**
         *	Constants for child views names
         */
        public static final String CHILD_CURRENT_CALENDAR = "CurrentCalendar";
        public static final String CHILD_CALENDAR_TYPE = "CalendarType";
        public static final String CHILD_CALENDAR_SELECTION = "CalendarSelection";
        /**
         * Shared by all instances; assigned once in the static initializer below.
         */
        private static transient Logger _log = null;
        /**
         * Set by initializeData; beginDisplay treats null as the sign that the data has not been
         * loaded on this instance yet.
         */
        private transient RequestContext _reqCtx = null;
        /**
         * Selected calendar id, taken in turn from the request, the page session, the submitted
         * combo value or the user's default calendar.
         */
        private transient String _currentCalendar = null;
        /**
         * Derived by initializeData as "group", "temporaryCalids" or "calid"; stays null when no
         * current calendar can be found.
         */
        private transient String _calendarType = null;
        /**
         * Holds the single "[Manage Calendars...]" entry, whose value "ManageCalendars" is what
         * handleCalendarSelectionRequest checks for.
         */
        private transient OptionList _calActionsCalids = null;
        private transient OptionList _ownedCalids = null;
        private transient OptionList _subscribedCalids = null;
        private transient OptionList _calGroups = null;
        /**
         * Rebuilt empty on each initializeData call, then gets at most one entry: the current
         * calendar if it is in no other list, or else the remembered temporary calendar.
         */
        private transient OptionList _tempCals = null;
        /**
         * Id of a calendar outside the owned, subscribed and group lists; carried between requests
         * in the page session and in the redirect URL.
         */
        private transient String _temporaryCalendar = null;
        /**
         * Display-mode flags recomputed by initializeData so that exactly one is true: print when
         * printable=true, otherwise anonymous or normal by user type.
         */
        private transient boolean _isPrintView = false;
        private transient boolean _isNormalView = true;
        private transient boolean _isAnonView = false;
        
        //class name for ease of use during logging
        public static final String CLASS_NAME =
        "CalApplBarPageletView";
        
        public static final String MANAGE_CALENDARS_VIEW_BEAN =
        "com.sun.uwc.calclient.ManageCalendarViewBean";
        static {
                _log = UWCLogger.getLogger("uwc");
        }
        
        /**
         * Children are registered at construction so that getChild can later build them through
         * createChild.
         */
        public CalApplBarPageletView(View parent, String name) {
                super(parent,name);
                registerChildren();
        }
        
        /**
         * Each registered name must have a matching case in createChild, which returns null for
         * any other name.
         */
        protected void registerChildren() {
                
                registerChild(CHILD_CURRENT_CALENDAR, UWCComboBox.class);
                registerChild(CHILD_CALENDAR_TYPE, StaticTextField.class);
                registerChild(CHILD_CALENDAR_SELECTION, Button.class);
        }
        
        protected View createChild(String name) {
                View child = null;
                if (name.equals(CHILD_CURRENT_CALENDAR)) {
                        //Create a UWCComboBox
                        child = new UWCComboBox(this,name,null);
                        
                } else  if (name.equals(CHILD_CALENDAR_TYPE)) {
                        child = new StaticTextField(this, name,null);
                } else  if (name.equals(CHILD_CALENDAR_SELECTION)) {
                        child = new Button(this, name,null);
                }
                return child;
        }
        
        /**
         * Loads data if needed, then adds each non-empty option group to the combo, selects the
         * current calendar and sets the type field. The three session writes at the end let the
         * next request recover calid, caltype and temporaryCalendars even when its URL lacks them.
         */
        public void beginDisplay(DisplayEvent event)
        throws ModelControlException
        {
                _log.entering(CLASS_NAME, "beginDisplay()");
                
                ViewBeanBase parentViewBean = (ViewBeanBase) getParentViewBean();
                
                // If initializeData has already run on this instance, its results are reused
                // instead of being reloaded.
                if(null == _reqCtx) {
                        _currentCalendar = ((JspDisplayEvent)event).getPageContext().getRequest().getParameter("calid");
                        
                        // A missing or blank calid parameter falls back to the id stored in the
                        // page session by the previous display.
                        if(null == _currentCalendar || _currentCalendar.trim().equals("")) {
                                _currentCalendar = (String) parentViewBean.getPageSessionAttribute("calid");
                        }
                        initializeData();
                }
                
                super.beginDisplay(event);
                
                // get localized string labels
                String calendarActionsLabel =  UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-calclient-currentcalendar-CalendarActions","Calendar Actions");
                UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-calclient-currentcalendar-PersonalCalendar",                 "Personal Calendar");
                String ownedCalendarsLabel =UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-calclient-currentcalendar-MyCalendars",                        "My Calendars");
                String subscribedCalendarsLabel =UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-calclient-currentcalendar-SubscribedCalendars",               "Subscribed Calendars");
                String calGroupsLabel =UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-calclient-currentcalendar-CalendarGroups",                       "Calendar Groups");
                String temporaryCalendarsLabel =UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-calclient-currentcalendar-TemporaryCalendars",          "Temporary Calendar(s)");
                // add options and groups
                UWCComboBox currentCalendarCombo = (UWCComboBox) getChild(CHILD_CURRENT_CALENDAR);
                // Groups are added only when non-empty, and the order of these checks is the order
                // the groups appear in the combo box.
                if(null != _calActionsCalids && _calActionsCalids.size() > 0) {
                        currentCalendarCombo.addOptionsandGroups(_calActionsCalids, calendarActionsLabel);
                }
                if(null != _ownedCalids && _ownedCalids.size() > 0) {
                        currentCalendarCombo.addOptionsandGroups(_ownedCalids, ownedCalendarsLabel);
                }
                if(null != _subscribedCalids && _subscribedCalids.size() > 0) {
                        currentCalendarCombo.addOptionsandGroups(_subscribedCalids, subscribedCalendarsLabel);
                }
                if(null != _calGroups && _calGroups.size() > 0) {
                        currentCalendarCombo.addOptionsandGroups(_calGroups, calGroupsLabel);
                }
                if(null != _tempCals && _tempCals.size() > 0) {
                        currentCalendarCombo.addOptionsandGroups(_tempCals, temporaryCalendarsLabel );
                }
                
                
                UWCUtils.printOptions(currentCalendarCombo.getOptions(),"CurrentCalendarOptions");
                // The value is set after all options exist, so it can match the entry for the
                // current calendar.
                currentCalendarCombo.setValue(_currentCalendar);
                
                StaticTextField calendarTypeField = (StaticTextField) getChild(CHILD_CALENDAR_TYPE);
                calendarTypeField.setValue(_calendarType);
                
                // Each value is stored only when known, so a null never overwrites an id kept from
                // an earlier request.
                if(null != _currentCalendar) {
                        parentViewBean.setPageSessionAttribute("calid",_currentCalendar);
                }
                if(null != _calendarType) {
                        parentViewBean.setPageSessionAttribute("caltype",_calendarType);
                }
                if(null !=_temporaryCalendar ) {
                        parentViewBean.setPageSessionAttribute("temporaryCalendars",_temporaryCalendar);
                }
                _log.exiting(CLASS_NAME, "beginDisplay()");
        }
        
        /**
         * Stays false until initializeData has run.
         */
        public boolean beginIsPrintableApplBarDisplay(ChildDisplayEvent evt) {
                return _isPrintView;
        }
        
        /**
         * Defaults to true, so the normal bar is shown if initializeData never ran.
         */
        public boolean beginIsNormalApplBarDisplay(ChildDisplayEvent evt) {
                return _isNormalView;
        }
        
        public boolean beginIsAnonApplBarDisplay(ChildDisplayEvent evt) {
                return _isAnonView;
        }
        
        /**
         * Shows the mail tab according to the current user's mail setting.
         */
        public boolean beginMailTabDisplay(ChildDisplayEvent evt) {
                return UWCUserHelper.isMailEnabled(_reqCtx);
        }
        
        
        /**
         * Reads the submitted combo value. The "ManageCalendars" action is not a calendar, so the
         * id saved in the page session, or else the default calendar, is kept and the target
         * becomes the ManageCalendar page. initializeData then recomputes the type and temporary
         * calendar for that id. The URL is prefix + "calclient/" + page + "?" + context query +
         * "&calid=..&caltype=..&", plus "temporaryCalendars=..&" when one is known.
         */
        public void handleCalendarSelectionRequest(RequestInvocationEvent event)
        throws ServletException, IOException
        {
                _log.entering(CLASS_NAME, "handleCalendarSelectionRequest()");
                boolean manageCalendar = false;
                _currentCalendar = (String)getDisplayFieldValue(CHILD_CURRENT_CALENDAR);
                if("ManageCalendars".equals(_currentCalendar)) {
                        manageCalendar = true;
                        //in case of manage calendars force to use calendar ID that I saved before
                        _currentCalendar = (String)((ViewBeanBase)getParentViewBean()).getPageSessionAttribute("calid");
                        if(null==_currentCalendar) {
                                _currentCalendar = UWCUtils.getDefaultCalendar(getRequestContext());
                        }
                }
                
                // Must run before the URL is built, because it sets _calendarType and
                // _temporaryCalendar for the newly selected id.
                initializeData();
                HttpServletRequest httpRequest = event.getRequestContext().getRequest();
                String strParameters = "";
                // True when the user is already on the page whose parent view is named
                // "ManageCalendar".
                boolean isManageCal = "ManageCalendar".equals(getParent().getName());
                
                StringBuffer strBufRedirectURL = new StringBuffer(256);
                strBufRedirectURL.append(UWCUtils.getContextPathPrefix(_reqCtx));
                strBufRedirectURL.append("calclient/");
                // Going to ManageCalendar stores recentMianCalView in the page session so that a
                // later selection there can return to the view the user came from; from an
                // ordinary view, that view's name is stored.
                if(manageCalendar){
                        strBufRedirectURL.append("ManageCalendar");
                        strBufRedirectURL.append("?");
                        if(isManageCal) {
                                strParameters  = httpRequest.getParameter("recentMianCalView");
                                if(null == strParameters){
                                        strParameters = (String)((ViewBeanBase)getParentViewBean()).getPageSessionAttribute("recentMianCalView");
                                }
                                if(null != strParameters) {
                                        ((ViewBeanBase)getParentViewBean()).setPageSessionAttribute("recentMianCalView",strParameters);
                                }
                                
                        } else {
                                ((ViewBeanBase)getParentViewBean()).setPageSessionAttribute("recentMianCalView",getParent().getName());
                        }

                } else {
                        // A normal selection from an ordinary view redirects back to the same view
                        // and drops the remembered view.
                        if(!isManageCal) {
                                strBufRedirectURL.append(getParent().getName());
                                strBufRedirectURL.append("?");
                                ((ViewBeanBase)getParentViewBean()).removePageSessionAttribute("recentMianCalView");

                        } else {
                                // A selection made on ManageCalendar returns to the remembered
                                // view, taken from the request parameter first and then from the
                                // page session.
                                strParameters  = httpRequest.getParameter("recentMianCalView");
                                if(null == strParameters){
                                        strParameters = (String)((ViewBeanBase)getParentViewBean()).getPageSessionAttribute("recentMianCalView");
                                }
                                
                                // Only known view names are accepted, compared ignoring case; null
                                // or any other value becomes DayView. For example, "Foo" gives
                                // DayView, while "weekview" passes and is appended as given.
                                if (null==strParameters) {
                                        strParameters = "DayView";
                                } else if (!"DayView".equalsIgnoreCase(strParameters)
                                        && !"WeekView".equalsIgnoreCase(strParameters)
                                        && !"MonthView".equalsIgnoreCase(strParameters)
                                        && !"YearView".equalsIgnoreCase(strParameters)
                                        && !"Invitations".equalsIgnoreCase(strParameters)
                                        && !"Events".equalsIgnoreCase(strParameters)
                                        && !"Tasks".equalsIgnoreCase(strParameters)
                                        && !"ManageCalendar".equalsIgnoreCase(strParameters)) {
                                        
                                        strParameters = "DayView";
                                }
                                strBufRedirectURL.append(strParameters);
                                ((ViewBeanBase)getParentViewBean()).removePageSessionAttribute("recentMianCalView");

                                strBufRedirectURL.append("?");
                        }
                }
                
                // The context query is built from page-session values that exclude calid and
                // caltype, because both are appended explicitly below; a null result becomes
                // empty.
                String strCtxQueryString = UWCUtils.getCtxQueryString( httpRequest,CalToolBarPageletView.getPageSessionMap((ViewBeanBase)getParentViewBean(),UWCConstants.VIEW_CXT_PARAMS_WITHOUT_CALID_N_CALTYPE),UWCConstants.VIEW_CXT_PARAMS_WITHOUT_CALID_N_CALTYPE,false);
                if(null == strCtxQueryString){
                        strCtxQueryString = "";
                }
                
                strBufRedirectURL.append(strCtxQueryString);
                // Example result: prefix + "calclient/WeekView?" + context query +
                // "&calid=abc&caltype=calid&".
                strBufRedirectURL.append("&");
                strBufRedirectURL.append("calid");
                strBufRedirectURL.append("=");
                strBufRedirectURL.append(_currentCalendar);
                strBufRedirectURL.append("&");
                strBufRedirectURL.append("caltype");
                strBufRedirectURL.append("=");
                strBufRedirectURL.append(_calendarType);
                strBufRedirectURL.append("&");
                if(null != _temporaryCalendar) {
                        strBufRedirectURL.append("temporaryCalendars");
                        strBufRedirectURL.append("=");
                        strBufRedirectURL.append(_temporaryCalendar);
                        strBufRedirectURL.append("&");
                }
                //Redirect to previous page that the request was initiated from
                String theRedirectUrl = strBufRedirectURL.toString();
                
                if(_log.isLoggable(Level.FINEST)){
                        _log.finest("Cal ApplBar: theRedirectUrl: Redirecting to url: " +  theRedirectUrl);
                }
                
                UWCApplicationHelper.redirectToURL(_reqCtx, theRedirectUrl) ;
                _log.exiting(CLASS_NAME, "handleCalendarSelectionRequest()");
        }

        /**
         * Fills the option lists from the user's calendar session, adds the actions entry,
         * resolves the temporary and current calendars, classifies the calendar type and sets the
         * display-mode flags. If no request context is available it logs and returns, leaving all
         * other fields unchanged.
         */
        private void initializeData() {
                _log.entering(CLASS_NAME, "initializeData()");
                
                _reqCtx = getRequestContext();
                // in case when handleCalendarChange
                if(null == _reqCtx) {
                        _log.severe("ERROR: Couldn't get RequestContext object: Can't proceed further with initializing data..");
                        _log.exiting(CLASS_NAME, "initializeData()");
                        return;
                }
                
                HashMap ownedCalids = null;
                HashMap subscribedCalids = null;
                String[] calGroups = null;
                
                
                // A failure loading owned or subscribed calendars is logged and the list is passed
                // on as null, so the bar still renders.
                try {
                        //get owned calids from the Calendar session
                        ownedCalids = UWCUserHelper.getOwnedCalDisplay(_reqCtx);
                } catch(UWCException exc) {
                        ownedCalids = null;
                        if(_log.isLoggable(Level.SEVERE)){
                                _log.severe("Exception while getting owned calids from session: " + exc );
                        }
                }
                try {
                        //get subscribed calids from the Calendar session
                        subscribedCalids = UWCUserHelper.getSubscribedCalDisplay(_reqCtx );
                } catch(UWCException exc) {
                        subscribedCalids = null;
                        if(_log.isLoggable(Level.SEVERE)){
                                _log.severe("Exception while getting subscribed calids from session: " + exc );
                        }
                }
                
                
                //get calgroups from the session
                calGroups = UWCUserHelper.getCalGroupDisplay(_reqCtx);
                
                _ownedCalids = UWCUtils.getOptionList(ownedCalids);
                _subscribedCalids = UWCUtils.getOptionList(subscribedCalids);
                _calGroups = UWCUtils.getOptionList(calGroups);
                
                // Temporary options are rebuilt from scratch on each call, so a calendar shown as
                // temporary earlier does not remain unless it is found again below.
                _tempCals = new OptionList();
                String openManageCalendarPageDisplay = UWCUserHelper.getLocalizedStringLabel(_reqCtx,"uwc-calclient-currentcalendar-ManageCalendars", "[Manage Calendars...]");
                
                _calActionsCalids = new OptionList();
                _calActionsCalids.add(new Option(openManageCalendarPageDisplay,"ManageCalendars"));
                
                ViewBeanBase parentViewBean = (ViewBeanBase) getParentViewBean();
                
                /* first try and see if you have temporary calid */
                _temporaryCalendar = _reqCtx.getRequest().getParameter("temporaryCalendars");
                if(null == _temporaryCalendar) {
                        _temporaryCalendar = (String)parentViewBean.getPageSessionAttribute("temporaryCalendars");
                }
                // With no id from the caller, the user's default calendar is used.
                if(null == _currentCalendar) {
                        _currentCalendar = UWCUtils.getDefaultCalendar(_reqCtx);
                }
                
                if(null == _currentCalendar) {
                        _log.warning("ERROR: Couldn't determine CurrentCalendar and CalendarType");
                } else {
                        // An id found in none of the four lists is treated as temporary: it is
                        // offered as an option, stored in the page session and replaces any
                        // earlier _temporaryCalendar. Otherwise an earlier temporary calendar is
                        // still offered so it can be selected again.
                        if(!_calActionsCalids.hasValue(_currentCalendar)
                                && !_ownedCalids.hasValue(_currentCalendar)
                                && !_subscribedCalids.hasValue(_currentCalendar)
                                && !_calGroups.hasValue(_currentCalendar)) { //this must be a temporary calendar
                                //set it in temporary calendar and fix calname
                                String calDisplayName = UWCUtils.getCalendarNameToDisplay(_currentCalendar,null,60,20);
                                _tempCals.add(new Option(calDisplayName,_currentCalendar));
                                parentViewBean.setPageSessionAttribute("temporaryCalendars",_currentCalendar);
                                _temporaryCalendar = _currentCalendar;
                        } else if (null != _temporaryCalendar ) {
                                String calDisplayName = UWCUtils.getCalendarNameToDisplay(_temporaryCalendar,null,60,20);
                                _tempCals.add(new Option(calDisplayName,_temporaryCalendar));
                        }
                        
                        
                        
                        // Checks run in order group, then temporary, then plain. A group id gives
                        // "group", an id just added to _tempCals gives "temporaryCalids", and an
                        // owned or subscribed id gives "calid".
                        if(_calGroups.hasValue(_currentCalendar)) {
                                _calendarType = "group";
                        } else if (_tempCals.hasValue(_currentCalendar)) {
                                _calendarType = "temporaryCalids";
                        } else {
                                _calendarType = "calid";
                        }
                }
                
                
                if(_log.isLoggable(Level.FINEST)){
                        _log.finest("CurrentCalendar set finally: " + _currentCalendar);
                        _log.finest("CalendarType set finally: " + _calendarType);
                        _log.finest("temporaryCalendar set finally: " + _temporaryCalendar);
                }
                
                String strPrintable = getRequestContext().getRequest().getParameter("printable");
                boolean isAnon = com.sun.uwc.common.UWCUserHelper.isAnonymous(_reqCtx);
                // Example: printable=TRUE for an anonymous user sets print to true and both anon
                // and normal to false; without printable, anonymous sets only anon.
                _isPrintView = "true".equalsIgnoreCase(strPrintable);
                _isAnonView = (!_isPrintView) && isAnon;
                _isNormalView = (!_isPrintView) && (!isAnon);
                
                if(_log.isLoggable(Level.FINEST)){
                        _log.finest("ApplBar: isPrintView? " + _isPrintView);
                        _log.finest("ApplBar: isAnonView? " + _isAnonView);
                        _log.finest("ApplBar: isNormalView? " + _isNormalView);
                }
                
                _log.exiting(CLASS_NAME, "initializeData()");
        }
        
}
