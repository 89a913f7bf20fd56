/*
 * Counts the GET requests of one HTTP session, which lets tests check that a session cookie was
 * honoured. The first request of a session stores 1 under "count" and prints "count=1", and each
 * later one stores and prints one more.
 */
package com.calderen.jetty;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The one servlet of the test web application: counts the requests of a session.
 */
@WebServlet("/count")
public class CountServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession();
        Integer count = (Integer)session.getAttribute("count");
        count = (count == null) ? 1 : count + 1;
        session.setAttribute("count", count);
        response.getWriter().print("count=" + count);
    }
}
