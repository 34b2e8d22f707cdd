/*
 * Answers a GET request with an XML document that lists each property of the soft device named by
 * the deviceID request parameter. Every property becomes a property element that holds its value
 * in a string child, under a device root that carries the id.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DevicePropsServlet extends HttpServlet
{
    private class PropertyNodeFormatter
    {
        /**
         * Produces, for example, a property element with name_attr set to the name and one string
         * child whose text is the value.
         */
        public KvpNode makeNode(String name, String value)
        {
            KvpNode property = new KvpNode("property");
            property.setAttribute("name_attr", name);
            KvpNode valueNode = new KvpNode("string");
            valueNode.setStringValue(value);
            property.addChild(valueNode);
            return property;
        }
    }


    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
        PrintWriter out = resp.getWriter();
        resp.setContentType("application/xml");

        String devId = req.getParameter("deviceID");
        SoftDeviceProperties props = SoftDeviceManager.getInstance().getProperties(devId);
        KvpNode rootNode = new KvpNode();
        rootNode.setName("device");
        rootNode.setAttribute("id", devId);
        PropertyNodeFormatter formatter = new PropertyNodeFormatter();

        ArrayList<String> propertyNames = new ArrayList<String>();
        // The list is filled through the argument, and the loop below keeps that order.
        props.getPropertyNames(propertyNames);

        for (String name : propertyNames)
        {
            // Each value is fetched by name, so a name with no value still yields a property
            // element.
            String value = props.getProperty(name);
            KvpNode propertNode = formatter.makeNode(name, value);
            rootNode.addChild(propertNode);
        }
        String responseString = rootNode.toXml();

        // The XML declaration is printed first, then the serialized tree.
        out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
        out.println(responseString);
        out.println("");
    }
}
