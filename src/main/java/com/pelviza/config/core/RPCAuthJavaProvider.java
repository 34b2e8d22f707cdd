/*
 * Apache SOAP provider with two steps. locate resolves and stores the call's target object. invoke
 * then routes the call through RPCRouter and sets the marshalled response envelope as the response
 * root part. During routing it records the current HttpServletRequest in a static map keyed by
 * thread, so code running on that thread, such as the factory's authentication check, can read
 * request headers through getRequest.
 */
package com.pelviza.config.core;

import java.io.StringWriter;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.RPCRouter;
import org.apache.soap.server.ServiceManager;
import org.apache.soap.server.http.ServerHTTPUtils;
import org.apache.soap.util.Provider;

public class RPCAuthJavaProvider implements Provider {

    protected DeploymentDescriptor dd;
    protected Envelope envelope;
    protected Call call;
    protected String methodName;
    protected String targetObjectURI;
    protected HttpServlet servlet;
    protected HttpSession session;
    protected Object targetObject;
    /**
     * Shared by all instances and all threads and touched only inside the synchronized static
     * methods below; it is created on first use.
     */
    protected static HashMap threadRequestMap;

    public void locate(DeploymentDescriptor dd, Envelope env, Call call,
                       String methodName, String targetObjectURI,
                       SOAPContext envCtx) throws SOAPException {

       HttpServlet servlet = (HttpServlet) envCtx.getProperty(Constants.BAG_HTTPSERVLET);
       HttpSession session = (HttpSession) envCtx.getProperty(Constants.BAG_HTTPSESSION);

       this.dd = dd;
       this.envelope = env;
       this.call = call;
       this.methodName = methodName;
       this.targetObjectURI = targetObjectURI;
       this.servlet = servlet;
       this.session = session;
       ServletContext ctx = null;
       ServiceManager serviceMgr = null;
       ServletConfig cfg = null;

       // Look up the ServiceManager through the servlet's context, if there is one.
       if (servlet != null) {
           cfg = servlet.getServletConfig();
       }

       if (cfg != null) {
           ctx = cfg.getServletContext();
       }

       // ctx stays null when there is no servlet or config, and it is passed to the lookup as it
       // is.
       serviceMgr = ServerHTTPUtils.getServiceManagerFromContext(ctx);

       // Validate call just to be sure it is secure.
       if (! RPCRouter.validCall(dd, call)) {
           throw new SOAPException(Constants.FAULT_CODE_SERVER,
               "Method '" + call.getMethodName() + "' is not supported.");
       }

       // Get the target object.
       targetObject = ServerHTTPUtils.getTargetObject(serviceMgr, dd, targetObjectURI, servlet, session, envCtx,ctx);
    }

    /**
     * Relies on locate having run first on this instance, since it reads the dd, call and
     * targetObject fields set there.
     */
    public void invoke(SOAPContext reqEnv, SOAPContext resEnv)
           throws SOAPException {
        HttpServletRequest request =
           (HttpServletRequest) reqEnv.getProperty(Constants.BAG_HTTPSERVLETREQUEST);

        try
        {
            bagRequest(request);
            // Now route the call accordingly, and receive the return Envelope.
            Response resEnvelope = RPCRouter.invoke(dd, call, targetObject,
                                                    reqEnv, resEnv);

            Envelope env = resEnvelope.buildEnvelope();

            StringWriter writer = new StringWriter();

            env.marshall(writer, call.getSOAPMappingRegistry(),resEnv);

            resEnv.setRootPart(writer.toString(), "text/xml;charset=utf-8");
        } catch ( Exception e ) {

            // SOAP faults pass through unchanged; any other failure becomes a server fault whose
            // text is the exception's toString.
            if ( e instanceof SOAPException ) {
                throw (SOAPException)e;
            } else { 
                throw new SOAPException(Constants.FAULT_CODE_SERVER, e.toString());
            }
        } finally {
            // The entry is removed even when routing fails, so a pooled thread never keeps the
            // request of an earlier call.
            unbagRequest(request);
        }
    }

   /**
    * The class-level lock also guards the lazy creation, so two first requests cannot each install
    * a separate map.
    */
   private static synchronized void bagRequest(HttpServletRequest request) {
      if (null == threadRequestMap)
         threadRequestMap = new HashMap();
      threadRequestMap.put(Thread.currentThread(), request);
   }

   private static synchronized void unbagRequest(HttpServletRequest request) {
      if (null != threadRequestMap)
         threadRequestMap.remove(Thread.currentThread());
   }

   // only works for the thread that is handling the request
   public static synchronized HttpServletRequest getRequest() {
      // Returns null when no map exists yet or nothing is recorded for the calling thread.
      return (null == threadRequestMap) ? null : (HttpServletRequest) threadRequestMap.get(Thread.currentThread());
   }
}
