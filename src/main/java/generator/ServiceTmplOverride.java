/*
 * Generates the Java source of a service implementation class and the body of each of its
 * operations, replacing two templates of the base service template in a chain of overrides.
 * serviceImplBase builds the whole class text (header, package, imports, Javadoc, annotations,
 * declaration, constructor, delegate members, methods and hook) and passes it to helper.fileOutput
 * for the generated-source slot. For each operation that is not implemented in a gap class it
 * calls implMethod, which goes through the dispatch head to reach _chained_implMethod. That method
 * emits a body that forwards to a repository operation or to another service operation, or that
 * throws UnsupportedOperationException. _getOverridesDispatchArray registers this object for
 * exactly these two methods.
 */
package generator;

import com.google.common.base.Objects;
import com.google.inject.Inject;

import java.util.List;

import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.sculptor.generator.chain.ChainOverride;
import org.sculptor.generator.ext.Helper;
import org.sculptor.generator.ext.Properties;
import org.sculptor.generator.template.common.ExceptionTmpl;
import org.sculptor.generator.template.common.PubSubTmpl;
import org.sculptor.generator.template.service.ServiceEjbTmpl;
import org.sculptor.generator.template.service.ServiceTmpl;
import org.sculptor.generator.template.service.ServiceTmplMethodIndexes;
import org.sculptor.generator.util.HelperBase;
import org.sculptor.generator.util.OutputSlot;

import sculptormetamodel.Parameter;
import sculptormetamodel.Service;
import sculptormetamodel.ServiceOperation;

/**
 * Marks the class as a link in the template override chain, so its dispatch array decides which
 * ServiceTmpl methods it takes over.
 */
@ChainOverride
public class ServiceTmplOverride extends ServiceTmpl {
    /**
     * Used only to render the throws clause of each generated method.
     */
    @Inject
    private ExceptionTmpl exceptionTmpl;

    /**
     * Injected by field, so it is not yet set while the constructor runs; the template methods use
     * it only after injection.
     */
    @Inject
    @Extension
    private HelperBase helperBase;

    @Inject
    @Extension
    private Helper helper;

    @Inject
    @Extension
    private Properties properties;

    /**
     * Needed only for the web service annotations on a non-gap implementation class.
     */
    @Inject
    private ServiceEjbTmpl serviceEjbTmpl;

    /**
     * Renders the subscription annotation when the service has a subscribe element.
     */
    @Inject
    private PubSubTmpl pubSubTmpl;

    // Dispatches through the head of the override chain (slot 3)
    public String serviceImplBase(Service service) {
        // Looks up the chain member registered for serviceImplBase, so any override ahead of this
        // one in the chain gets the call first.
        ServiceTmpl headObj = getMethodsDispatchHead()[ServiceTmplMethodIndexes.SERVICEIMPLBASE_SERVICE];
        return headObj._chained_serviceImplBase(service);
    }

    // Dispatches through the head of the override chain (slot 9)
    public String implMethod(ServiceOperation op) {
        // Same lookup for implMethod; serviceImplBase reaches every operation body through this
        // entry point.
        ServiceTmpl headObj = getMethodsDispatchHead()[ServiceTmplMethodIndexes.IMPLMETHOD_SERVICEOPERATION];
        return headObj._chained_implMethod(op);
    }

    /**
     * Only the next link is handed to the base class.
     */
    public ServiceTmplOverride(ServiceTmpl next, ServiceTmpl[] dispatchArray) {
        super(next);
    }

    @Override
    public String _chained_serviceImplBase(Service it) {
        // For a gap-class service named Planet this yields the file name for <serviceimpl
        // package>.PlanetImplBase; without the gap flag it is PlanetImpl.
        String javaFileName = helper.javaFileName(helper.getServiceimplPackage(it) + "." + it.getName() + "Impl"
                + (it.isGapClass() ? "Base" : ""));
        StringConcatenation builder = new StringConcatenation();
        builder.append(properties.javaHeader(), "");
        builder.newLineIfNotEmpty();
        builder.append("package ");
        builder.append(helper.getServiceimplPackage(it), "");
        builder.append(";");
        builder.newLineIfNotEmpty();
        builder.newLine();
        // The marker line and the two imports are emitted unconditionally, whatever the generated
        // body goes on to use.
        builder.append("/// Sculptor code formatter imports ///");
        builder.newLine();
        builder.append("import java.util.Objects;");
        builder.newLine();
        builder.append("import java.util.Set;");
        builder.newLine();
        builder.newLine();
        // A gap class gets only Javadoc; any Spring annotation is placed inside a pre block as
        // text for the hand-written subclass to copy, not applied to the base class.
        if (it.isGapClass()) {
            builder.append("/**");
            builder.newLine();
            builder.append(" ");
            builder.append("* Generated base class for implementation of ");
            builder.append(it.getName(), " ");
            builder.append(".");
            builder.newLineIfNotEmpty();
            if (properties.isSpringToBeGenerated()) {
                builder.append(" ");
                builder.append("* <p>Make sure that subclass defines the following annotations:");
                builder.newLine();
                builder.append(" ");
                builder.append("* <pre>");
                builder.newLine();
                builder.append(springServiceAnnotation(it), "");
                builder.newLineIfNotEmpty();
                builder.append(" ");
                builder.append("* </pre>");
                builder.newLine();
                builder.append(" ");
                builder.append("*");
                builder.newLine();
            }
            builder.append(" ");
            builder.append("*/");
            builder.newLine();
        } else {
            builder.append("/**");
            builder.newLine();
            builder.append(" ");
            builder.append("* Implementation of ");
            builder.append(it.getName(), " ");
            builder.append(".");
            builder.newLineIfNotEmpty();
            builder.append(" ");
            builder.append("*/");
            builder.newLine();
            if (properties.isSpringToBeGenerated()) {
                builder.append(springServiceAnnotation(it), "");
                builder.newLineIfNotEmpty();
            }
            if (!(it.isGapClass()) && it.isWebService()) {
                builder.append(serviceEjbTmpl.webServiceAnnotations(it), "");
                builder.newLineIfNotEmpty();
            }
        }
        // The subscription annotation is optional; the newLineIfNotEmpty that follows breaks the
        // line only when text was added, so no blank line appears without a subscription.
        boolean _notEquals = !Objects.equal(it.getSubscribe(), null);
        if (_notEquals) {
            builder.append(pubSubTmpl.subscribeAnnotation(it.getSubscribe()), "");
        }
        builder.newLineIfNotEmpty();
        builder.append("public ");
        // The gap base class is abstract because the hand-written subclass completes it.
        if (it.isGapClass()) {
            builder.append("abstract ");
        }
        builder.append("class ");
        builder.append(it.getName(), "");
        builder.append("Impl");
        if (it.isGapClass()) {
            builder.append("Base");
        }
        builder.append(" ");
        // The extends clause comes from the helper and is placed before the implements clause
        // naming the service's API interface.
        builder.append(helper.extendsLitteral(it), "");
        builder.append(" implements ");
        builder.append(helper.getServiceapiPackage(it), "");
        builder.append(".");
        builder.append(it.getName(), "");
        builder.append(" {");
        builder.newLineIfNotEmpty();
        builder.newLine();
        // Emits an empty public no-argument constructor whose name carries the same Impl or
        // ImplBase suffix as the class.
        builder.append("\t");
        builder.append("public ");
        builder.append(it.getName(), "\t");
        builder.append("Impl");
        if (it.isGapClass()) {
            builder.append("Base");
        }
        builder.append("() {");
        builder.newLineIfNotEmpty();
        builder.append("\t");
        builder.append("}");
        builder.newLine();
        builder.newLine();
        builder.append("\t");
        // Delegate members for repositories and services are written before the operation methods,
        // with tab indentation applied to each of their lines.
        builder.append(delegateRepositories(it), "\t");
        builder.newLineIfNotEmpty();
        builder.append("\t");
        builder.append(delegateServices(it), "\t");
        builder.newLineIfNotEmpty();
        builder.newLine();
        builder.append("\t");
        // Operations that the helper reports as implemented in the gap class are skipped, so their
        // bodies are left to the subclass.
        Iterable<ServiceOperation> _filter = IterableExtensions.<ServiceOperation>filter(it.getOperations(), new Functions.Function1<ServiceOperation, Boolean>() {
            public Boolean apply(final ServiceOperation op) {
                return !ServiceTmplOverride.this.helper.isImplementedInGapClass(op);
            }
        });
        final Functions.Function1<ServiceOperation, String> _function = new Functions.Function1<ServiceOperation, String>() {
            public String apply(final ServiceOperation it) {
                // Calls implMethod rather than _chained_implMethod so that each operation goes
                // through the dispatch head and any later override of implMethod is honoured.
                return ServiceTmplOverride.this.implMethod(it);
            }
        };
        Iterable<String> _map = IterableExtensions.<ServiceOperation, String>map(_filter, _function);
        // Joins with no separator; each method text already ends with the line break after its
        // closing brace.
        String _join = IterableExtensions.join(_map);
        builder.append(_join, "\t");
        builder.newLineIfNotEmpty();
        builder.newLine();
        builder.append("\t");
        // The service hook is the last member emitted before the class's closing brace.
        builder.append(serviceHook(it), "\t");
        builder.newLineIfNotEmpty();
        builder.append("}");
        builder.newLine();
        // Returns whatever fileOutput returns for the assembled text and the TO_GEN_SRC slot,
        // rather than the text itself.
        return this.helper.fileOutput(javaFileName, OutputSlot.TO_GEN_SRC, builder.toString());
    }

    @Override
    public String _chained_implMethod(ServiceOperation it) {
        // Builds the full source text of a single operation; the same delegate checks pick both
        // the Javadoc and the body, so the two always agree.
        StringConcatenation builder = new StringConcatenation();
        builder.append("    ");
        // This marker comment is written above every generated method, whichever kind of body
        // follows.
        builder.append("/** new change */");
        builder.newLine();
        // A repository delegate takes precedence; the service delegate is checked only when no
        // repository delegate is set, and with neither set no Javadoc is written.
        boolean _notEquals = !Objects.equal(it.getDelegate(), null);
        if (_notEquals) {
            builder.append("    ");
            builder.append("/**");
            builder.newLine();
            builder.append("    ");
            builder.append(" ");
            builder.append("* Delegates to {@link ");
            // The link target's package comes from the module of the repository's aggregate root,
            // so a delegate needs a repository with an aggregate root and a module.
            builder.append(this.helperBase.getRepositoryapiPackage(it.getDelegate().getRepository().getAggregateRoot().getModule()), "     ");
            builder.append(".");
            builder.append(it.getDelegate().getRepository().getName(), "     ");
            builder.append("#");
            builder.append(it.getDelegate().getName(), "     ");
            builder.append("}");
            builder.newLineIfNotEmpty();
            builder.append("    ");
            builder.append(" ");
            builder.append("*/");
            builder.newLine();
        } else {
            boolean _notEquals_1 = !Objects.equal(it.getServiceDelegate(), null);
            if (_notEquals_1) {
                builder.append("    ");
                builder.append("/**");
                builder.newLine();
                builder.append("    ");
                builder.append(" ");
                builder.append("* Delegates to {@link ");
                builder.append(this.helper.getServiceapiPackage(it.getServiceDelegate().getService()), "     ");
                builder.append(".");
                builder.append(it.getServiceDelegate().getService().getName(), "     ");
                builder.append("#");
                builder.append(it.getServiceDelegate().getName(), "     ");
                builder.append("}");
                builder.newLineIfNotEmpty();
                builder.append("    ");
                builder.append(" ");
                builder.append("*/");
                builder.newLine();
            }
        }
        // Annotation, visibility, return type and name come from the base template and helpers;
        // the parameters follow as type-and-name pairs.
        builder.append(serviceMethodAnnotation(it), "");
        builder.newLineIfNotEmpty();
        builder.append(this.helper.getVisibilityLitteral(it), "");
        builder.append(" ");
        builder.append(this.helperBase.getTypeName(it), "");
        builder.append(" ");
        builder.append(it.getName(), "");
        builder.append("(");
        List<Parameter> _parameters = it.getParameters();
        final Functions.Function1<Parameter, String> _function = new Functions.Function1<Parameter, String>() {
            public String apply(final Parameter p) {
                return ServiceTmplOverride.this.paramTypeAndName(p);
            }
        };
        List<String> _map = ListExtensions.<Parameter, String>map(_parameters, _function);
        // Joined with a bare comma, so two parameters render as "ServiceContext ctx,Person p" with
        // no space.
        String _join = IterableExtensions.join(_map, ",");
        builder.append(_join, "");
        builder.append(") ");
        String _throwsDecl = this.exceptionTmpl.throwsDecl(it);
        builder.append(_throwsDecl, "");
        builder.append(" {");
        builder.newLineIfNotEmpty();
        boolean _notEquals_2 = !Objects.equal(it.getDelegate(), null);
        if (_notEquals_2) {
            builder.append("/** delegate */");
            builder.newLine();
            // Chosen when the repository operation returns void but the service operation declares
            // a return type, so a value has to be produced without a result from the repository
            // call.
            if (Objects.equal(this.helperBase.getTypeName(it.getDelegate()), "void")
                    && !Objects.equal(this.helperBase.getTypeName(it), "void")) {
                builder.append("/*This is a special case which is used for save operations, when rcp nature */");
                builder.newLine();
                String _firstLower = this.helperBase.toFirstLower(it.getDelegate().getRepository().getName());
                builder.append(_firstLower, "");
                builder.append(".");
                builder.append(it.getDelegate().getName(), "");
                builder.append("(");
                List<Parameter> _parameters_1 = it.getParameters();
                final Functions.Function1<Parameter, Boolean> _function_1 = new Functions.Function1<Parameter, Boolean>() {
                    public Boolean apply(final Parameter p) {
                        // Parameters whose type equals the configured service context class are
                        // left out of the repository call, since the repository operation does not
                        // take the context.
                        boolean _notEquals = !Objects.equal(p.getType(), ServiceTmplOverride.this.properties.serviceContextClass());
                        return Boolean.valueOf(_notEquals);
                    }
                };
                Iterable<Parameter> _filter_1 = IterableExtensions.<Parameter>filter(_parameters_1, _function_1);
                boolean _hasElements = false;
                // Names are separated by appendImmediate, which puts ", " right after the previous
                // name; a single argument gets no separator.
                for(final Parameter arg : _filter_1) {
                    if (!_hasElements) {
                        _hasElements = true;
                    } else {
                        builder.appendImmediate(", ", "");
                    }
                    builder.append(arg.getName(), "");
                }
                builder.append(");");
                builder.newLineIfNotEmpty();
                builder.append(this.helperBase.getTypeName(it), "");
                builder.append(" temp = ");
                // The returned value is a parameter: with service context generation on, the
                // second parameter (index 1, after the context), otherwise the first; an operation
                // with too few parameters makes get throw IndexOutOfBoundsException.
                builder.append(it.getParameters().get(this.properties.isServiceContextToBeGenerated() ? 1 : 0).getName(), "");
                builder.append(";");
                builder.newLineIfNotEmpty();
                builder.append("return temp;");
                builder.newLine();
            } else {
                // The usual case: the repository result is stored in a local named all when the
                // operation returns a value, or the call stands alone for void.
                builder.append("            ");
                builder.append("/** else */");
                builder.newLine();
                builder.append("            ");
                boolean _notEquals_4 = !Objects.equal(this.helperBase.getTypeName(it), "void");
                if (_notEquals_4) {
                    builder.append(this.helperBase.getTypeName(it), "            ");
                    builder.append(" ");
                    builder.append("all = ");
                }
                builder.newLineIfNotEmpty();
                builder.append("                ");
                String _firstLower_1 = this.helperBase.toFirstLower(it.getDelegate().getRepository().getName());
                builder.append(_firstLower_1, "                ");
                builder.append(".");
                builder.append(it.getDelegate().getName(), "                ");
                builder.append("(");
                List<Parameter> _parameters_3 = it.getParameters();
                final Functions.Function1<Parameter, Boolean> _function_2 = new Functions.Function1<Parameter, Boolean>() {
                    public Boolean apply(final Parameter p) {
                        boolean _notEquals = !Objects.equal(p.getType(), ServiceTmplOverride.this.properties.serviceContextClass());
                        return Boolean.valueOf(_notEquals);
                    }
                };
                Iterable<Parameter> _filter_2 = IterableExtensions.<Parameter>filter(_parameters_3, _function_2);
                boolean _hasElements_1 = false;
                // Same context filtering and comma handling as the special case, at deeper
                // indentation.
                for(final Parameter arg_1 : _filter_2) {
                    if (!_hasElements_1) {
                        _hasElements_1 = true;
                    } else {
                        builder.appendImmediate(", ", "                ");
                    }
                    builder.append(arg_1.getName(), "                ");
                }
                builder.append(");");
                builder.newLineIfNotEmpty();
                builder.newLine();
                // The lines below go into the generated method as Java line comments, so they add
                // text to the output but no executable code.
                builder.append("//                        String userId = ctx.getUserId();");
                builder.newLine();
                builder.append("//                        Set<String> groups = ctx.getRoles();");
                builder.newLine();
                builder.append("//");
                builder.newLine();
                builder.append("//");
                builder.newLine();
                builder.append("//                        Boolean isOwner = false;");
                builder.newLine();
                builder.append("//                        Boolean isGroup = false;");
                builder.newLine();
                builder.append("//                         ");
                // This commented line lists the operation's type name, collection type, the
                // runtime class of the model object and its domain object type.
                builder.append(this.helperBase.getTypeName(it), "");
                builder.append(" --- ");
                builder.append(it.getCollectionType(), "");
                builder.append(" --- ");
                builder.append(it.getClass(), "");
                builder.append(" --- ");
                builder.append(it.getDomainObjectType(), "");
                builder.newLineIfNotEmpty();
                builder.append("//                        ");
                // A type name starting with java.util.List< gets a commented for loop over all
                // typed by the domain object's name, so the domain object type must be set in that
                // case; any other type gets a single commented assignment.
                boolean _startsWith = this.helperBase.getTypeName(it).startsWith("java.util.List<");
                if (_startsWith) {
                    builder.newLineIfNotEmpty();
                    builder.append("//                        for ( ");
                    builder.append(it.getDomainObjectType().getName(), "");
                    builder.append(" temp : all ) {");
                    builder.newLineIfNotEmpty();
                    builder.append("//                        ");
                } else {
                    builder.newLineIfNotEmpty();
                    builder.append("//                        ");
                    builder.append(this.helperBase.getTypeName(it), "");
                    builder.append(" temp = all;");
                    builder.newLineIfNotEmpty();
                    builder.append("//                        ");
                }
                builder.newLineIfNotEmpty();
                builder.append("//                        String objectUserId = temp.getUser().getUuid();");
                builder.newLine();
                builder.append("//                        String objectUserGroupId = temp.getUserGroup().getUuid();");
                builder.newLine();
                builder.append("//                        if (Objects.equals(userId, objectUserId)) {");
                builder.newLine();
                builder.append("//                            isOwner = true;");
                builder.newLine();
                builder.append("//                        } else if (groups.contains(objectUserGroupId)) {");
                builder.newLine();
                builder.append("//                            isGroup = true;");
                builder.newLine();
                builder.append("//                        }");
                builder.newLine();
                builder.append("//                        Integer permission = temp.getPermission();");
                builder.newLine();
                builder.append("//");
                builder.newLine();
                builder.append("//                        ");
                // Closes the commented loop only in the list case, matching the for header emitted
                // above.
                boolean _startsWith_1 = this.helperBase.getTypeName(it).startsWith("java.util.List<");
                if (_startsWith_1) {
                    builder.newLineIfNotEmpty();
                    builder.append("//                        }");
                    builder.newLine();
                    builder.append("//                        ");
                }
                builder.newLineIfNotEmpty();
                builder.newLine();
                builder.append("            ");
                // A void operation has no local all, so no return statement is written.
                boolean _notEquals_5 = !Objects.equal(this.helperBase.getTypeName(it), "void");
                if (_notEquals_5) {
                    builder.append("return all;");
                }
                builder.newLineIfNotEmpty();
            }
        } else {
            // Forwards to an operation of another service, named from that service with its first
            // letter lowered.
            boolean _notEquals_6 = !Objects.equal(it.getServiceDelegate(), null);
            if (_notEquals_6) {
                builder.append("/** service delegate */");
                builder.newLine();
                builder.append("        ");
                // return is written only when both the delegate and this operation are non-void;
                // otherwise the call is a plain statement and any result is discarded.
                if (!Objects.equal(this.helperBase.getTypeName(it.getServiceDelegate()), "void")
                        && !Objects.equal(this.helperBase.getTypeName(it), "void")) {
                    builder.append("return ");
                }
                builder.newLineIfNotEmpty();
                builder.append("            ");
                String _firstLower_2 = this.helperBase.toFirstLower(it.getServiceDelegate().getService().getName());
                builder.append(_firstLower_2, "            ");
                builder.append(".");
                builder.append(it.getServiceDelegate().getName(), "            ");
                builder.append("(");
                List<Parameter> _parameters_4 = it.getParameters();
                boolean _hasElements_2 = false;
                // Unlike the repository path, every parameter is passed on, including the service
                // context.
                for(final Parameter arg_2 : _parameters_4) {
                    if (!_hasElements_2) {
                        _hasElements_2 = true;
                    } else {
                        builder.appendImmediate(", ", "            ");
                    }
                    builder.append(arg_2.getName(), "            ");
                }
                builder.append(");");
                builder.newLineIfNotEmpty();
            } else {
                // With no delegate of either kind the body throws at run time, and the message
                // carries the operation name.
                builder.append("// TODO Auto-generated method stub");
                builder.newLine();
                builder.append("throw new UnsupportedOperationException(\"");
                builder.append(it.getName(), "");
                builder.append(" not implemented\");");
                builder.newLineIfNotEmpty();
            }
        }
        // The closing brace is indented four spaces to match the marker comment at the top of the
        // method.
        builder.append("    ");
        builder.append("}");
        builder.newLine();
        return builder.toString();
    }
    // Registers this override for the dispatch slots of serviceImplBase (3) and implMethod (9)
    @Override
    public ServiceTmpl[] _getOverridesDispatchArray() {
        // The array has one entry per ServiceTmpl method; every entry not set below stays null.
        ServiceTmpl[] result = new ServiceTmpl[ServiceTmplMethodIndexes.NUM_METHODS];

        result[ServiceTmplMethodIndexes.SERVICEIMPLBASE_SERVICE] = this;

        result[ServiceTmplMethodIndexes.IMPLMETHOD_SERVICEOPERATION] = this;

        return result;
    }
}
