/*
 * Turns an HTTP request into the argument map for a remote method call and writes the method's
 * result back to the response in the requested format. GetArgumentCollection merges a serialized
 * argumentCollection parameter with the URL and form scopes and the request's cfcName attribute.
 * printReturnValue chooses WDDX, plain or JSON output from the request, then from the method
 * metadata, then a WDDX default. WDDXSerialize and WDDXDeserialize are the shared codec helpers,
 * and the nested exceptions report bad format values.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FastHashtable;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;
import coldfusion.xml.XmlNodeList;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.xml.sax.InputSource;

public class FilterUtils
{
    /**
     * Builds the argument map in layers, where each later put overwrites an earlier one with the
     * same key. The order is the deserialized argumentCollection, then URL parameters, then form
     * fields (POST only), then URL parameters again (POST only), then cfcName. For example,
     * `?argumentCollection={"a":1}&a=2` yields a=2.
     */
    public static Map GetArgumentCollection(FusionContext context) throws Throwable
    {
        ServletRequest request = context.request;
        // A URL argumentCollection takes priority over a form one; a blank or missing value gives
        // an empty map.
        String attr = (String )context.pageContext.findAttribute("url.argumentCollection");

        if (attr == null) {
            attr = (String )context.pageContext.findAttribute("form.argumentCollection");
        }
        FastHashtable argumentCollection;
        if (attr == null || attr.trim().length() == 0) {
            argumentCollection = new FastHashtable();
        } else {
            attr = attr.trim();

            // A leading '{' selects JSON; any other text is parsed as a WDDX packet, and either
            // result is cast to FastHashtable.
            if (attr.charAt(0) == '{')
            {
                argumentCollection = (FastHashtable)JSONUtils.deserializeJSON(attr);
            }
            else argumentCollection = (FastHashtable)WDDXDeserialize(attr);

        }

        UrlScope urlScope = (UrlScope)context.hiddenScope.get("URL");
        if (urlScope != null) {
            Iterator attrs = urlScope.keys();
            while (attrs.hasNext()) {
                String attrName = (String)attrs.next();
                // Control keys that steer the call itself are kept out of the arguments.
                if ((!attrName.equalsIgnoreCase("method")) && (!attrName.equalsIgnoreCase("argumentCollection")) && (!attrName.equalsIgnoreCase("returnFormat")))
                {
                    argumentCollection.put(attrName, urlScope.get(attrName));
                }
            }
        }
        // On POST, form fields are merged first and the URL is copied again afterwards, so a URL
        // value wins over a form field of the same name.
        if ((context.getRequest()).getMethod().equalsIgnoreCase("post")) {
            Iterator fields = context.formScope.keys();
            while (fields.hasNext()) {
                String fieldName = (String)fields.next();
                if ((!fieldName.equalsIgnoreCase("method")) && (!fieldName.equalsIgnoreCase("argumentCollection")) && (!fieldName.equalsIgnoreCase("fieldNames")) && (!(fieldName.equalsIgnoreCase("returnFormat")))) {
                    argumentCollection.put(fieldName, context.formScope.get(fieldName));
                }
            }
            Object obj = context.hiddenScope.get("URL");

            if (obj instanceof UrlScope) {
                UrlScope url = (UrlScope)obj;
                Iterator urlfields = url.keys();
                while (urlfields.hasNext()) {
                    String fieldName = (String)urlfields.next();
                    if ((!fieldName.equalsIgnoreCase("method")) && (!fieldName.equalsIgnoreCase("argumentCollection")) && (!fieldName.equalsIgnoreCase("fieldNames")) && (!(fieldName.equalsIgnoreCase("returnFormat")))) {
                        argumentCollection.put(fieldName, url.get(fieldName));
                    }
                }
            }
        }

        // The request attribute cfcName, when present, always becomes the "name" argument and
        // overrides any "name" taken from the request parameters.
        String cfcName = (String)request.getAttribute("cfcName");
        if (cfcName != null)
            argumentCollection.put("name", cfcName);

        return argumentCollection;
    }

    /**
     * Serializes into an in-memory byte buffer and decodes the bytes as UTF-8 to return the packet
     * as a String.
     */
    public static String WDDXSerialize(Object obj) throws Throwable
    {
        WddxSerializer serializer = new WddxSerializer();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(obj, out);
        return out.toString("UTF8");
    }

    /**
     * Parses the WDDX text through a SAX InputSource over a StringReader, so no stream needs
     * closing.
     */
    public static Object WDDXDeserialize(String text) throws Throwable
    {
        WddxDeserializer deserializer = new WddxDeserializer();
        InputSource source = new InputSource(new StringReader(text));
        return deserializer.deserialize(source);
    }

    /**
     * Writes nothing when the method returned null. Otherwise the format is resolved in this
     * order: the url or form returnFormat parameter, then the method metadata's returnFormat, then
     * WDDX.
     */
    public static void printReturnValue(Object returnValue, NeoPageContext pageContext, FusionContext context, TemplateProxy templateProxy, String method, Map methodMetadata)
            throws Throwable
    {
        if (returnValue == null) {
            return;
        }

        PrintWriter out = context.response.getWriter();

        String returnFormat = (String)pageContext.findAttribute("url.returnFormat");
        if (returnFormat == null)
            returnFormat = (String)pageContext.findAttribute("form.returnFormat");
        if (returnFormat != null) {
            // Only a format taken from the request goes through cross-site protection; a format
            // from metadata is used as given.
            returnFormat = ServiceFactory.getSecurityService().crossSiteProtectString(returnFormat);
        }
        else {
            returnFormat = methodMetadata != null ? (String)methodMetadata.get("returnFormat") : null;
        }
        returnFormat = returnFormat == null ? null : returnFormat.trim();

        // A missing format means WDDX. An XmlNodeList is sent as raw XML with a text/xml content
        // type instead of being wrapped in a packet.
        if ((returnFormat == null) || ((returnFormat != null) && (returnFormat.equalsIgnoreCase("wddx"))))
        {
            if ((returnValue instanceof XmlNodeList))
            {
                pageContext.getResponse().setContentType("text/xml");
                out.print(returnValue.toString());
            }
            else {
                out.print(WDDXSerialize(returnValue));
            }
        }
        else if (returnFormat.equalsIgnoreCase("plain")) {
            // Plain output accepts only simple values and XML node lists; structs, arrays, queries
            // and other values raise InvalidPlainReturnFormatTypeException.
            if ((returnValue instanceof String) || (returnValue instanceof Number) || (returnValue instanceof Boolean) || (returnValue instanceof Date) || (returnValue instanceof XmlNodeList))
            {
                out.print(returnValue);
            }
            else {
                throw new InvalidPlainReturnFormatTypeException();
            }
        }
        else if (returnFormat.equalsIgnoreCase("json"))
        {
            // The query layout comes from the url or form queryFormat parameter and must be
            // column, row or struct, compared case-insensitively; any other value is rejected.
            String queryFormat = (String)pageContext.findAttribute("url.queryFormat");
            if (queryFormat == null)
                queryFormat = (String)pageContext.findAttribute("form.queryFormat");
            String serializeQueryByColumns = null;
            if (queryFormat != null) {
                queryFormat = queryFormat.trim();
                if (queryFormat.equalsIgnoreCase("column")) {
                    serializeQueryByColumns = "column";
                }
                else if (queryFormat.equalsIgnoreCase("row")) {
                    serializeQueryByColumns = "row";
                }
                else if (queryFormat.equalsIgnoreCase("struct")) {
                    serializeQueryByColumns = "struct";
                }
                else {
                    throw new InvalidQueryFormatException(queryFormat);
                }
            }
            // Without a queryFormat parameter, the application's serialization setting is used, or
            // "row" when no application scope is found.
            if (serializeQueryByColumns == null)
            {
                ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
                serializeQueryByColumns = appScope == null ? "row" : appScope.getApplicationSettings().getSerializeQueryFormat();
            }

            String json = null;
            // A secureJSON entry in the metadata, whatever its value, takes the first branch and
            // passes its boolean value to the serializer. Otherwise, a value JSONUtils already
            // considers JSON is written through checkForDouble rather than serialized again.
            Object sjObj = methodMetadata != null ? methodMetadata.get("secureJSON") : null;
            if (sjObj != null) {
                boolean isSecureJSON = Cast._boolean(sjObj);
                json = JSONUtils.serializeJSON(returnValue, serializeQueryByColumns, isSecureJSON);
            }
            else if (JSONUtils.isJSON(returnValue)) {
                json = checkForDouble(returnValue);
            }
            else {
                json = JSONUtils.serializeJSON(returnValue, serializeQueryByColumns);
            }

            out.print(json);
        }
        else {
            throw new InvalidReturnFormatException(returnFormat);
        }
    }

    /**
     * Returns a String form of a value that is already JSON.
     */
    private static String checkForDouble(Object returnValue)
    {
        boolean isNumber = returnValue instanceof Double;

        // When the json.numberasdouble system property is "true", a Double is written through
        // Double.toString, so 5.0 becomes "5.0". All other values go through Cast._String.
        if (isNumber && System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("true"))
        {
            return returnValue.toString();
        }

        return Cast._String(returnValue);
    }

    /**
     * Carries the rejected queryFormat value, stored HTML-escaped by HTMLEditFormat.
     */
    public static class InvalidQueryFormatException extends NeoException
    {
        public String queryFormat;

        public InvalidQueryFormatException(String queryFormat)
        {
            this.queryFormat = CFPage.HTMLEditFormat(queryFormat);
        }
    }

    /**
     * Thrown when plain output is requested for a value that is not a String, Number, Boolean,
     * Date or XmlNodeList.
     */
    public static class InvalidPlainReturnFormatTypeException extends NeoException
    {
    }

    /**
     * Carries the unsupported returnFormat value, stored HTML-escaped in the same way.
     */
    public static class InvalidReturnFormatException extends NeoException
    {
        public String returnFormat;

        public InvalidReturnFormatException(String returnFormat)
        {
            this.returnFormat = CFPage.HTMLEditFormat(returnFormat);
        }
    }
}
