/*
 * Static helpers that let server-side Java code inspect and drive websocket channels for a named
 * application. Channel and subscriber lookups go through the per-application ChannelManager; when
 * the caller passes clustered and the WebSocketService reports enterprise clustering, results from
 * WebSocketClusterManager are merged into the local ones. Messages are turned into strings by
 * serializeMessage, then either sent to one client connection from ClientConnectionManager or
 * broadcast over a Channel. A ThreadLocal holds a per-thread WebSocketContext, and publishMessage
 * saves and restores the current FusionContext's request, page context and session around a
 * broadcast.
 */
package coldfusion.tagext.net.websocket;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestScope;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.WebSocketService;
import coldfusion.tagext.net.websocket.messaging.Channel;
import coldfusion.tagext.net.websocket.messaging.ChannelException;
import coldfusion.tagext.net.websocket.messaging.ChannelManager;
import coldfusion.tagext.net.websocket.messaging.ChannelRequestHeader;
import coldfusion.tagext.net.websocket.messaging.ChannelUtil;
import coldfusion.tagext.net.websocket.messaging.Subscriber;
import coldfusion.tagext.net.websocket.server.cluster.WebSocketClusterManager;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.ClientConnectionManager;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

//@NOTE: this class provides utility methods for websockets
//e.g. from another java code we can use following to get the list of connected clients
//WebSocketUtil.getAllClients(appName)

public class WebSocketUtil {

    /**
     * Holds one WebSocketContext per thread; createWSThreadContext sets it, getWSThreadContext
     * reads it and clearWSThreadContext removes it, so callers pair create with clear to keep a
     * reused thread from seeing an earlier task's paths.
     */
    private static ThreadLocal contextThreadLocal = new ThreadLocal();
    /**
     * Looked up once when the class loads and then consulted on every call that may merge cluster
     * results.
     */
    private static WebSocketService webSocketService = ServiceFactory.getWebsocketService();

    /**
     * @return all channels, each element in the list is a channel name in String data type
     */
    public static List getAllChannels(final String appName) {
        ChannelManager mChannelManeger = ChannelManager.getInstance(appName);
        // The ArrayList constructor copies the keys, so later changes to the manager's channel map
        // do not show up in the returned list.
        return new ArrayList(mChannelManeger.getChannelMap().keySet());
    }

    /**
     * this method is for getting all sub-channels of the specified channel recursively
     *
     * @param channelName name of the channel to look in
     * @return non-null list of Strings (channel-names)
     * @throws ChannelNotFoundException
     */
    public static List getAllChannels(final String appName, final String channelName) {
        // Passes clustered as false, so only sub-channels known to this server are returned.
        return getAllChannels(appName, channelName, false);
    }

    /**
     * this method is for getting all sub-channels of the specified channel recursively
     *
     * @param channelName name of the channel to look in
     * @return non-null list of Strings (channel-names)
     * @throws ChannelNotFoundException
     */
    public static List getAllChannels(final String appName, final String channelName, boolean clustered) {
        // Unlike getAllClients, which returns an empty list, an unknown channel here raises
        // ChannelNotFoundException.
        Channel mChannel = getChannel(appName, channelName);
        if (mChannel == null) {
            throw new ChannelNotFoundException(channelName);
        }
        List channels = mChannel.getAllSubChannels();
        // Remote lookup runs only when both the caller's flag and the service's enterprise
        // clustering are true; if either is false the result is local only.
        if (clustered && webSocketService.isEnterpriseClusterEnabled()) {
            List remoteResultsList = WebSocketClusterManager.getInstance().delegateGetChannels(appName, channelName);
            if (remoteResultsList != null) {
                // Remote names are appended after the local ones and no duplicates are removed.
                channels.addAll(remoteResultsList);
            }
        }
        return channels;
    }

    /**
     * Returns null on a thread where createWSThreadContext has not been called or the context was
     * cleared.
     */
    public static WebSocketContext getWSThreadContext() {
        WebSocketContext context = (WebSocketContext) contextThreadLocal.get();
        return context;
    }

    /**
     * Replaces any context already bound to this thread.
     */
    public static WebSocketContext createWSThreadContext() {
        WebSocketContext context = new WebSocketContext();
        contextThreadLocal.set(context);
        return context;
    }

    public static void clearWSThreadContext() {
        contextThreadLocal.remove();
    }

    /**
     * Returns the client subscribers for the requested channel
     *
     * @param achannel channel name to search in for subscribers
     * @return non-null list of structs holding "clientid" and "subscriberinfo"
     */
    public static List getAllClients(final String appName, final String achannel) {
        return getAllClients(appName, achannel, false);
    }

    /**
     * Returns the client subscribers for the requested channel
     *
     * @param achannel channel name to search in for subscribers
     * @return non-null list of structs holding "clientid" and "subscriberinfo"
     */
    public static List getAllClients(final String appName, final String achannel, boolean clustered) {


        // Created before the lookup so a missing channel yields an empty list rather than an
        // exception.
        List<Map> lSubscribers = new ArrayList<Map>();

        Channel mChannel = getChannel(appName, achannel);
        if (mChannel == null) {
            return lSubscribers;
        }

        List<Subscriber> lChannelSubscribers = mChannel.getSubscribers();
        if (null != lChannelSubscribers) {
            for (Subscriber lSubscriber : lChannelSubscribers) {
                // Null entries in the subscriber list are skipped instead of producing a struct.
                if (lSubscriber != null) {
                    // Add subscriber info to a struture
                    Struct lItem = new Struct();

                    // fetch clientid
                    String clientId = lSubscriber.getId();
                    lItem.put("clientid", clientId);

                    // Fetch subscriber info
                    Struct subscriberInfo = mChannel.getSubscriberInfo(lSubscriber).getCustomOptionMap();
                    lItem.put("subscriberinfo", subscriberInfo);

                    lSubscribers.add(lItem);
                }
            }
        }
        // Same gate as in getAllChannels: remote structs are added only when the flag and
        // enterprise clustering are both on.
        if (clustered && webSocketService.isEnterpriseClusterEnabled()) {
            List remoteResultsList = WebSocketClusterManager.getInstance().delegateGetClients(appName, achannel);
            if (remoteResultsList != null) {
                lSubscribers.addAll(remoteResultsList);
            }
        }
        return lSubscribers;
    }

    /**
     * A missing channel returns 0 at once, so the remote count is not added even in clustered
     * mode; otherwise, for example, 3 local subscribers plus 2 reported by the cluster gives 5.
     */
    public static int getSubscriberCount(final String appName, final String achannel, boolean clustered) {
        Channel mChannel = getChannel(appName, achannel);
        int subsCount = 0;
        if (mChannel == null) {
            return subsCount;
        }
        List<Subscriber> lChannelSubscribers = mChannel.getSubscribers();
        if (lChannelSubscribers != null) {
            subsCount = lChannelSubscribers.size();
        }
        if (clustered && webSocketService.isEnterpriseClusterEnabled()) {
            int remoteSusbcriberCount = WebSocketClusterManager.getInstance().delegateGetSubscriberCount(appName, achannel);
            subsCount = subsCount + remoteSusbcriberCount;
        }
        return subsCount;
    }

    /**
     * Returns null when the channel is unknown; every caller here checks for that.
     */
    private static Channel getChannel(final String appName, final String achannel) {
        ChannelManager mChannelManeger = ChannelManager.getInstance(appName);
        Channel mChannel = mChannelManeger.getChannel(achannel);
        return mChannel;
    }

    /**
     * @return the clients of all channels of the application, each element in the list is a struct holding "clientid" and "subscriberinfo"
     */
    public static List getAllClients(final String appName) {
        // Walks every key of the channel map and calls the non-clustered getAllClients for each,
        // so a client subscribed to two channels appears twice.
        List mChannelList = getAllChannels(appName);
        List lSubscriber = new ArrayList();
        Iterator iter = mChannelList.iterator();
        while (iter.hasNext()) {
            String mchannelName = (String) iter.next();
            lSubscriber.addAll(getAllClients(appName, mchannelName));
        }

        return lSubscriber;
    }

    public static List getClients(final String appName, final String channelName) {
        // The clustered flag comes from the service itself, so peer results are merged whenever
        // enterprise clustering is enabled.
        return getAllClients(appName, channelName, webSocketService.isEnterpriseClusterEnabled());
    }


    public static void sendMessage(final String clientId, Object message) {
        // A null id raises the same exception as an id with no open connection.
        if (clientId == null) {
            throw new ClientNotConnectedException();
        }
        Map<String, AbstractClientConnection> clientMap = ClientConnectionManager.getConnections();
        AbstractClientConnection lConnector = clientMap.get(clientId);
        if (lConnector != null) {
            // Builds a "data" token carrying the serialized message, tagged with the channels
            // namespace, and hands it to WSTaskProcessor for that one connection.
            TokenMap lResToken = new TokenMap("data");
            String messageStr = serializeMessage(message);
            lResToken.setString("data", messageStr);
            lResToken.setType("data");
            lResToken.setString("ns", "coldfusion.websocket.channels");
            WSTaskProcessor.getTaskProcessor();
            WSTaskProcessor.sendToken(lConnector, lResToken);
        } else {
            throw new ClientNotConnectedException();
        }
    }

    public static void publishMessage(final String appName, final String achannel, Object aMessage) {
        // No filter criteria, so the request header is parsed from the channel name alone.
        publishMessage(appName, achannel, aMessage, null);
    }

    /**
     * Sends aMessage to the connected clients of the channel
     *
     * @param achannel channel to send aMessage to
     * @param aMessage the message to send to remote clients
     * @throws ChannelNotFoundForPublishException, ChannelException
     */
    public static void publishMessage(final String appName, final String achannel, Object aMessage, Map filterCriteria) {
        // Broadcasts with isClustered set to true by default.
        publishMessage(appName, achannel, aMessage, filterCriteria, true);
    }

    public static void publishMessage(final String appName, final String achannel, Object aMessage, Map filterCriteria, boolean isClustered) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        Channel mChannel = mChannelManager.getChannel(achannel, true);
        // The header is parsed before the null check, so a problem in filterCriteria can surface
        // before a missing channel is reported.
        ChannelRequestHeader mPublisherReqHeader = ChannelUtil.parseRequestHeader(achannel, filterCriteria);
        if (mChannel == null) {
            throw new ChannelNotFoundForPublishException(achannel);
        }

        TokenMap lResToken = new TokenMap("data");
        String messageStr = serializeMessage(aMessage);
        lResToken.setString("data", messageStr);

        lResToken.setType("data");
        // Request, page context and session are captured here because the finally block puts them
        // back after the broadcast, whatever the broadcast does to the context.
        FusionContext fusionContext = FusionContext.getCurrent();
        HttpServletRequest oldRequest = fusionContext.getRequest();
        NeoPageContext oldPageContext = fusionContext.pageContext;
        SessionScope savedSessionScope = fusionContext.getCurrentSession();
        try {
            // Passes null as the first argument; the publisher header built above supplies the
            // filter.
            mChannel.broadcastToken(null, lResToken, mPublisherReqHeader, isClustered);
        } catch (Throwable t) {
            // Any Throwable, including errors, is wrapped in a ChannelException whose localized
            // message includes the original message.
            throw new ChannelException(RB.getString(WebSocketUtil.class, "MessageBroadcastError", t.getMessage()), t);
        } finally {
            // Set the ServletObject and PageContext back
            fusionContext.setServletObjects(fusionContext.getServlet(), oldRequest, fusionContext.getResponse());
            fusionContext.pageContext = oldPageContext;
            // The REQUEST scope is rebuilt as a new RequestScope over the saved request instead of
            // reusing the earlier scope object.
            fusionContext.hiddenScope.putCanonicalKey("REQUEST", new RequestScope(oldRequest));

            // The saved session is put back only when no SESSION scope is present; an existing one
            // is left in place.
            if (fusionContext.hiddenScope.getCanonicalKey("SESSION") == null) {
                fusionContext.hiddenScope.putCanonicalKey("SESSION", savedSessionScope);
            }
        }
    }

    /**
     * Variant for a broadcast arriving from another node: it fetches the channel with different
     * getChannel arguments and does not save or restore FusionContext state.
     */
    public static void publishMessage_Remote(final String appName, final String achannel, Object aMessage, Map filterCriteria, boolean isClustered) {
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        Channel mChannel = mChannelManager.getChannel(achannel, false, true);
        ChannelRequestHeader mPublisherReqHeader = ChannelUtil.parseRequestHeader(achannel, filterCriteria);
        if (mChannel == null) {
            throw new ChannelNotFoundForPublishException(achannel);
        }

        TokenMap lResToken = new TokenMap("data");
        String messageStr = serializeMessage(aMessage);
        lResToken.setString("data", messageStr);
        lResToken.setType("data");

        try {
            mChannel.broadcastToken(null, lResToken, mPublisherReqHeader, isClustered);
        } catch (Throwable t) {
            throw new ChannelException(RB.getString(WebSocketUtil.class, "MessageBroadcastError", t.getMessage()), t);
        }
    }

    /**
     * Serializes the message object
     *
     * @param aMessage Object to serialize
     * @return serialized message
     * @throws ChannelException
     */
    public static String serializeMessage(Object aMessage) {
        // Strings pass through unchanged, with no JSON quoting; any other object is
        // JSON-serialized, so a string hi is sent as hi while a struct becomes JSON object text.
        String sMessage = "";
        if (aMessage instanceof String) {
            sMessage = (String) aMessage;
        } else {
            try {
                sMessage = JSONUtils.serializeJSON(aMessage);
            } catch (Throwable t) {
                // A serialization failure is rethrown as ChannelException with the cause attached.
                throw new ChannelException(RB.getString(WebSocketUtil.class, "MessageSerializationError"), t);
            }
        }
        return sMessage;
    }

    /**
     * Per-thread holder for a web root path and a base template path; the setters store values as
     * given, without checks.
     */
    public static class WebSocketContext {

        private String webRootPath;
        private String baseTemplatePath;

        public String getWebRootPath() {
            return webRootPath;
        }

        public void setWebRootPath(String webRootPath) {
            this.webRootPath = webRootPath;
        }

        public String getBaseTemplatePath() {
            return baseTemplatePath;
        }

        public void setBaseTemplatePath(String baseTemplatePath) {
            this.baseTemplatePath = baseTemplatePath;
        }
    }

    /**
     * Carries the name that failed the lookup in a public field so handlers can report it.
     */
    public static class ChannelNotFoundException extends ApplicationException {

        public String channelName;

        public ChannelNotFoundException(String aChannelName) {
            this.channelName = aChannelName;
        }
    }

    /**
     * Raised by the publish paths when the channel lookup returns null, keeping that case apart
     * from the lookup failure in getAllChannels.
     */
    public static class ChannelNotFoundForPublishException extends ApplicationException {

        public String channelName;

        public ChannelNotFoundForPublishException(String aChannelName) {
            this.channelName = aChannelName;
        }
    }

    /**
     * Raised by sendMessage for a null client id or one with no entry in the connection map; it
     * carries no details.
     */
    public static class ClientNotConnectedException extends ApplicationException {
    }
}
