// Stand-in for the collaboration platform's activity metadata model: its package, saved as *.activitymetadata XMI.
package fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata;

import java.util.Date;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The model: ActivityMetadataExport (from, to, commits), Commit (id, date, user, comment, changes,
 * impactedRepresentations), Change (kind, object).
 */
public final class ActivityMetadataPackage {

	public static final String NS_URI = "http://www.brarivan.fr/dsl/viewpoint/collab/stubs/activitymetadata"; //$NON-NLS-1$

	public static final EClass EXPORT = EcoreFactory.eINSTANCE.createEClass();

	public static final EClass COMMIT = EcoreFactory.eINSTANCE.createEClass();

	public static final EClass CHANGE = EcoreFactory.eINSTANCE.createEClass();

	/** Read by the EMF registry of generated packages. */
	public static final EPackage eINSTANCE = EcoreFactory.eINSTANCE.createEPackage();

	static {
		eINSTANCE.setName("activitymetadata"); //$NON-NLS-1$
		eINSTANCE.setNsPrefix("activitymetadata"); //$NON-NLS-1$
		eINSTANCE.setNsURI(NS_URI);
		EcorePackage ecore = EcorePackage.eINSTANCE;
		define(EXPORT, "ActivityMetadataExport"); //$NON-NLS-1$
		attribute(EXPORT, "from", ecore.getEDate(), 1); //$NON-NLS-1$
		attribute(EXPORT, "to", ecore.getEDate(), 1); //$NON-NLS-1$
		containment(EXPORT, "commits", COMMIT); //$NON-NLS-1$
		define(COMMIT, "Commit"); //$NON-NLS-1$
		attribute(COMMIT, "id", ecore.getEString(), 1); //$NON-NLS-1$
		attribute(COMMIT, "date", ecore.getEDate(), 1); //$NON-NLS-1$
		attribute(COMMIT, "user", ecore.getEString(), 1); //$NON-NLS-1$
		attribute(COMMIT, "comment", ecore.getEString(), 1); //$NON-NLS-1$
		containment(COMMIT, "changes", CHANGE); //$NON-NLS-1$
		attribute(COMMIT, "impactedRepresentations", ecore.getEString(), -1); //$NON-NLS-1$
		define(CHANGE, "Change"); //$NON-NLS-1$
		attribute(CHANGE, "kind", ecore.getEString(), 1); //$NON-NLS-1$
		attribute(CHANGE, "object", ecore.getEString(), 1); //$NON-NLS-1$
		eINSTANCE.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				return eClass == EXPORT ? new ExportImpl() : super.create(eClass);
			}
		});
	}

	private ActivityMetadataPackage() {
	}

	private static void define(EClass eClass, String name) {
		eClass.setName(name);
		eINSTANCE.getEClassifiers().add(eClass);
	}

	private static void attribute(EClass eClass, String name, EClassifier type, int upperBound) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		attribute.setUpperBound(upperBound);
		eClass.getEStructuralFeatures().add(attribute);
	}

	private static void containment(EClass eClass, String name, EClass type) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setUpperBound(-1);
		reference.setContainment(true);
		eClass.getEStructuralFeatures().add(reference);
	}

	/**
	 * @return a new object of that class with those values, by feature name.
	 */
	public static EObject create(EClass eClass, Object... namesAndValues) {
		EObject object = eINSTANCE.getEFactoryInstance().create(eClass);
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			object.eSet(eClass.getEStructuralFeature((String) namesAndValues[i]), namesAndValues[i + 1]);
		}
		return object;
	}

	/**
	 * @return the value of the feature of that name.
	 */
	public static Object get(EObject object, String featureName) {
		return object.eGet(object.eClass().getEStructuralFeature(featureName));
	}

	/** The root of an export. */
	static final class ExportImpl extends DynamicEObjectImpl implements ActivityMetadataExport {

		ExportImpl() {
			super(EXPORT);
		}

		@Override
		public Date getFrom() {
			return (Date) get(this, "from"); //$NON-NLS-1$
		}

		@Override
		public Date getTo() {
			return (Date) get(this, "to"); //$NON-NLS-1$
		}
	}
}
