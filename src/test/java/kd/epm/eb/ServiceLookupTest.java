/*
 * Checks that ServiceFactory maps a known name to a single cached instance of its implementation,
 * and rejects an unknown name with a RuntimeException that names it.
 */
package kd.epm.eb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.eb.service.versioncopy.VersionCopyApiService;
import kd.epm.eb.servicehelper.ServiceFactory;

class ServiceLookupTest {
    @Test
    void returnsOneInstancePerNameAndRefusesUnknownNames() {
        Object service = ServiceFactory.getService("VersionCopyApiService");
        assertTrue(service instanceof VersionCopyApiService);
        // assertSame requires the second lookup to return the very same object.
        assertSame(service, ServiceFactory.getService("VersionCopyApiService"));
        assertEquals("NoSuchService对应的服务实现未找到",
                assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService")).getMessage());
    }
}
