// Stand-in for the web framework's REST 403 exception.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class ForbiddenException(message: String) : WebApplicationException(
        message, Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE).entity(message).build())
