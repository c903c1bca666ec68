<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/jato.tld" prefix="jato" %>
<%@ include file="/uwc/common/fields.jspf" %>
<%-- /calclient/SearchCalendarData: the search with the calendars found. --%>
<% boolean initial = false; %>
<%@ include file="searchCalendar.jspf" %>
