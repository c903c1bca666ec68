<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/SearchCalendarData?isFreshRequest=true: the search before the first search. --%>
<% boolean initial = true; %>
<%@ include file="searchCalendar.jspf" %>
