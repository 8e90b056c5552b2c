/*
 * Wraps one IIOP profile so IOR interceptors can add tagged components to it; the plain and the
 * profile-targeted call both put components into that same profile. Policy lookups always fail
 * with INV_POLICY and every object reference template operation with NO_IMPLEMENT.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.Profile;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * What IOR interceptors see of the profile of this server's IORs: the
 * components they add go into it. Object reference templates are not
 * offered.
 */
class IORInfoImpl extends LocalObject implements IORInfo {

    private final Profile profile;

    IORInfoImpl(Profile profile) {
        this.profile = profile;
    }

    public void add_ior_component(TaggedComponent component) {
        // Adds straight into the wrapped profile, so whoever holds that profile sees each
        // component.
        profile.addComponent(component.tag, component.component_data);
    }

    public void add_ior_component_to_profile(TaggedComponent component, int profileId) {
        // IIOP is the only profile here; any other profile id gets BAD_PARAM.
        if (profileId != Profile.TAG_INTERNET_IOP) {
            throw new BAD_PARAM("No profile " + profileId, 1330446365, CompletionStatus.COMPLETED_NO);
        }
        add_ior_component(component);
    }

    public Policy get_effective_policy(int type) {
        // No policies are kept, so every type fails.
        throw new INV_POLICY("No policy " + type, 1330446338, CompletionStatus.COMPLETED_NO);
    }

    private static NO_IMPLEMENT noTemplates() {
        return new NO_IMPLEMENT("Object reference templates are not offered", 1330446337,
                                CompletionStatus.COMPLETED_NO);
    }

    /**
     * All five template operations throw the same NO_IMPLEMENT.
     */
    public int manager_id() { throw noTemplates(); }
    public short state() { throw noTemplates(); }
    public ObjectReferenceTemplate adapter_template() { throw noTemplates(); }
    public ObjectReferenceFactory current_factory() { throw noTemplates(); }
    public void current_factory(ObjectReferenceFactory factory) { throw noTemplates(); }
}
