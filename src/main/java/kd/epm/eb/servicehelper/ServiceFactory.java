/*
 * Turns a service name into an implementation object. A static table maps each name to a fully
 * qualified class name, and getService looks the name up and passes that class name to
 * TypesContainer.getOrRegisterSingletonInstance. The table is filled once in the static
 * initializer when the class first loads and is only read after that, so callers need no setup
 * call before getService. The result is typed Object, so the caller must cast it to the type the
 * registered class implements. For example, the ITemplateMutexService entry resolves to
 * TemplateMutexService, whose lock, unlock and getLockInfo calls all pass straight to
 * TemplateMutexServiceHelper.
 */
package kd.epm.eb.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 按服务名查找实现类并返回其单例
 */
public class ServiceFactory {
	/**
	 * Each key is the name callers pass to getService, and each value is the fully qualified name
	 * of the class to load. The map is private and written only by the static block below, so its
	 * contents are fixed once class initialisation ends, and the JVM finishes that before any
	 * thread can call getService. A second put with a key that already exists would silently
	 * replace the earlier class, so every new key must be unique.
	 */
	private static Map<String, String> serviceMap = new HashMap<>();

	static {
		//接口
		serviceMap.put("IntegrationStartupCallbackService", "kd.epm.eb.service.IntegrationStartupCallbackServiceImpl");
		serviceMap.put("BgControlService", "kd.epm.eb.service.BgControlServiceImpl");
		serviceMap.put("ExamineService", "kd.epm.eb.service.ExamineServiceImpl");
		serviceMap.put("IBcmTemplateRefresh", "kd.epm.eb.service.BcmTemplateRefresh");
		// 公式计算接口服务定义
		serviceMap.put("CalcService","kd.epm.eb.service.CalcServiceImpl");
		//报表模板独占锁
		serviceMap.put("ITemplateMutexService","kd.epm.eb.service.template.TemplateMutexService");
		//接口
		serviceMap.put("EPMPermissionService", "kd.epm.eb.service.EPMPermissionServiceImpl");
		// SyncMember and the later SyncMemberMSService are separate keys bound to different
		// classes in the same sync package. Asking for one never returns the other.
		serviceMap.put("SyncMember", "kd.epm.eb.service.sync.SyncMemberImpl");
		serviceMap.put("OlapCheckService", "kd.epm.eb.service.olap.OlapCheckServiceImpl");
		serviceMap.put("OlapService", "kd.epm.eb.service.olap.OlapServiceImpl");
		serviceMap.put("OlapMemberService", "kd.epm.eb.service.olap.OlapMemberServiceImpl");
		//获取 预算组织数据 Api接口 TPBudgetMemberBalanceApi
		serviceMap.put("TPBudgetMemberBalanceApiService", "kd.epm.eb.service.openapi.TPBudgetMemberBalanceApi");
		//获取 预算组织Dim信息接口 TPBudgetMemberOlapApi
		serviceMap.put("TPBudgetMemberOlapApiService", "kd.epm.eb.service.openapi.TPBudgetMemberOlapApi");
		//导入、导出样板 服务实现类
		serviceMap.put("TemplateExportAndImportService", "kd.epm.eb.service.TemplateExportAndImportServiceImpl");
		// Class names are stored as plain strings, so a renamed or moved class needs its value
		// changed here by hand. The compiler cannot catch a mismatch between this string and the
		// real class.
		serviceMap.put("IAdjustExternalInvokeService", "kd.epm.eb.service.adjuest.AdjustExternalInvokeServiceImpl");


		serviceMap.put("ModelCacheService", "kd.epm.eb.service.ModelCacheServiceImpl");
		//成员被引用 相关接口实现类
		serviceMap.put("MemberQuoteService", "kd.epm.eb.service.memberQuote.MemberQuoteServiceImpl");
		serviceMap.put("TemplateExport", "kd.epm.eb.service.template.TemplateExportImpl");

		serviceMap.put("OlapDataQueryService", "kd.epm.eb.service.olap.OlapDataQueryServiceImpl");
		// 数据查询
		serviceMap.put("Olap2ShrekService", "kd.epm.eb.service.olap.Olap2ShrekServiceImpl");

		//Bcm缓存服务
		serviceMap.put("BcmCacheUpdateService", "kd.epm.eb.service.BcmCacheUpdateServiceImpl");
		serviceMap.put("ScriptUpdateService",  "kd.epm.eb.service.ScriptUpdateServiceImpl");

		serviceMap.put("IAddMemberService",  "kd.epm.eb.service.addMember.AddMemberServiceImpl");
		serviceMap.put("SyncMemberMSService",  "kd.epm.eb.service.sync.SyncMemberMSServiceImpl");
		serviceMap.put("SyncBudgetDataMSService",  "kd.epm.eb.service.sync.SyncBudgetDataMSServiceImpl");
		serviceMap.put("SyncQueryDataMSService",  "kd.epm.eb.service.sync.SyncQueryDataMSServiceImpl");
		serviceMap.put("SyncBgmBudgetDataMSService",  "kd.epm.eb.service.sync.SyncBgmBudgetDataMSServiceImpl");
		//查询控制数据 接口
		serviceMap.put("QueryControlRecordService", "kd.epm.eb.service.control.QueryControlRecordImpl");
		//规则执行类
		serviceMap.put("RuleExecutionService", "kd.epm.eb.business.bizrule.RuleExecutionService");

		serviceMap.put("MemberService", "kd.epm.eb.service.openapi.impl.MemberServiceImpl");

		serviceMap.put("ShrekService", "kd.epm.eb.service.openapi.data.ShrekServiceImpl");

		//成员查看权限 接口
		serviceMap.put("MemberPermService", "kd.epm.eb.service.member.MemberPermServiceImpl");

		// This key is spelled exactly like the VersionCopyApiService interface. The object it
		// yields is meant to be cast to that interface to reach copyExecute and
		// getVersionExecuteProgress.
		serviceMap.put("VersionCopyApiService", "kd.epm.eb.service.versioncopy.VersionCopyApiServiceImpl");

		// Keys match by exact, case-sensitive string equality, so this one must be requested with
		// its lowercase first letter. Asking for "UpdateOldMPermService" would find nothing and
		// throw.
		serviceMap.put("updateOldMPermService", "kd.epm.eb.service.autoupdate.updateOldMPermService");

		serviceMap.put("BgmdBudgetPeriodDataUpgradeService","kd.epm.eb.service.modelUpgrade.BgmdBudgetPeriodDataUpgradeServiceImpl");

		serviceMap.put("DataSetUpgradeService", "kd.epm.eb.service.dataset.DataSetUpgradeServiceImpl");
		serviceMap.put("DataDimUpgradeService", "kd.epm.eb.service.dataset.AddDefaultDimServiceImpl");
		serviceMap.put("AccountFormulaUpgradeService", "kd.epm.eb.service.dataset.UpdateAccountAddFormulaImpl");

		//缺权限的动态模型权限迁移
		serviceMap.put("BgmdModelPermUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdModelPermUpgradeServiceImpl");
		//缺权限的动态模型功能权限迁移
		serviceMap.put("BgmdFuncPermUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdFuncPermUpgradeServiceImpl");
		//缺权限的动态模型数据权限迁移
		serviceMap.put("BgmdDataPermUpgradeService", "kd.epm.eb.service.modelUpgrade.BgmdDataPermUpgradeServiceImpl");
		//处理动态模型可重复维度和不可重复维度处理（前处理）
		serviceMap.put("BgmdRepeatMemberUpgradeService","kd.epm.eb.service.modelUpgrade.BgmdRepeatMemberUpgradeServiceImpl");

		//指标目录升级
		serviceMap.put("BgmdMetricUpgradeService","kd.epm.eb.service.metric.BgmdMetricUpgradeServiceImpl");
		//数据模板升级
		serviceMap.put("BgmdTempCataLogUpService","kd.epm.eb.service.modelUpgrade.BgmdTempCataLogUpServiceImpl");
		serviceMap.put("DimensionUpgradeService","kd.epm.eb.service.dimension.DimensionUpgradeServiceImpl");
		//更改类型 升级回写 到模型中的实现类
		serviceMap.put("ChangeTypeUpgradeService","kd.epm.eb.service.dimension.ChangeTypeUpgradeServiceImpl");
		// The numeric suffix makes this a distinct key, so it adds a second entry beside
		// ChangeTypeUpgradeService rather than replacing it.
		serviceMap.put("ChangeTypeUpgradeService2","kd.epm.eb.service.dimension.ChangeTypeUpgradeService2Impl");
		serviceMap.put("ICViewUpgradeService","kd.epm.eb.service.dimension.ICViewUpgradeServiceImpl");
		serviceMap.put("StructOfBillUpgradeService","kd.epm.eb.service.controlUpgrade.StructOfBillUpgradeServiceImpl");

		//预警处理
		serviceMap.put("WarningUpgradeService","kd.epm.eb.service.controlUpgrade.WarningUpgradeServiceImpl");

		//币别升级
		serviceMap.put("IEntityCurrencyUpgradeService", "kd.epm.eb.service.dimension.EntityCurrencyUpgradeServiceImpl");

		//补充币别数据
		serviceMap.put("AddCurrencyUpgradeService", "kd.epm.eb.service.dataset.AddCurrencyServiceImpl");

		//处理数据层级重复，更新所有数据模型的数据权限，添加根节点
		serviceMap.put("UpdateDataPerm4BizModelService","kd.epm.eb.service.autoupdate.UpdateDataPerm4BizModelServiceImpl");
		//任务列表升级
		serviceMap.put("TaskListUpgradeService","kd.epm.eb.service.task.TaskListUpgradeServiceImpl");

		//币别转换 服务类
		serviceMap.put("CurrencyService", "kd.epm.eb.service.currencyconvert.CurrencyServiceImpl");
		//币别转换 处理数据以万为单位的服务类
		serviceMap.put("CurrencyUpNumberService", "kd.epm.eb.service.currencyconvert.CurrencyUpNumberServiceImpl");

		//科目升级
		serviceMap.put("AccountUpgradeService", "kd.epm.eb.service.account.AccountUpgradeServiceImpl");

		//升级更新模型
		serviceMap.put("EbModelUpgradeService", "kd.epm.eb.service.modelUpgrade.EbModelUpgradeServiceImpl");
		serviceMap.put("EbBcmDataUpdateService", "kd.epm.eb.service.modelUpgrade.EbBcmDataUpdateServiceImpl");
		//处理权限
		serviceMap.put("EbBcmPermUpService", "kd.epm.eb.service.perm.EbBcmPermUpServiceImpl");

		//督办与执行升级处理权限（前处理）
		serviceMap.put("BgtaskSuperviseUpService","kd.epm.eb.service.perm.BgtaskSuperviseUpServiceImpl");
		serviceMap.put("BgtaskExecuteUpService","kd.epm.eb.service.perm.BgtaskExecuteUpServiceImpl");

		//sql更改类型升级
		serviceMap.put("EbChangeTypeSqlInsertMemUpService", "kd.epm.eb.service.modelUpgrade.EbChangeTypeSqlInsertMemUpServiceImpl");

		//更改中集成升级
		serviceMap.put("EbChangeTypeInsertDataIntegrationService", "kd.epm.eb.service.modelUpgrade.EbChangeTypeInsertDataIntegrationServiceImpl");
		//特性升级
		serviceMap.put("EbPropertyUpService", "kd.epm.eb.service.modelUpgrade.EbCustomPropertyUpgradeServiceImpl");
		serviceMap.put("EbShareMemberUpdateService", "kd.epm.eb.service.modelUpgrade.EbShareMemberUpdateImpl");

		//预算模型中币别处理系统币别
		serviceMap.put("EbEntityCurrencyUpgradeService", "kd.epm.eb.service.dimension.EbEntityCurrencyUpgradeServiceImpl");

		//数据类型升级
		serviceMap.put("BgmdDataTypeUpgradeService","kd.epm.eb.service.dimension.DataTypeUpgradeServiceImpl");

		//处理dimMemberId 前处理
		serviceMap.put("FixMebmberIdUpgradeService","kd.epm.eb.service.viewmember.FixMebmberIdServiceImpl");
		//合并处理ic成员
		serviceMap.put("FixICViewMebmberUpgradeService","kd.epm.eb.service.viewmember.ContactOrgUpdateServiceImpl");
		//变量成员处理
		serviceMap.put("VariableMemberUpgradeService","kd.epm.eb.service.variable.VariableMemberUpgradeServiceImpl");

		//回写结构化升级（前处理）
		serviceMap.put("ControlRecordService","kd.epm.eb.service.controlUpgrade.ControlRecordServiceImpl");

		//视图根节点升级
		serviceMap.put("ViewRootMemberService","kd.epm.eb.service.viewmember.ViewRootMemberServiceImpl");


		//增加预算编制成员
		serviceMap.put("BudgetOccupationUpgradeService","kd.epm.eb.service.memberUpgrade.BudgetOccupationUpgradeServiceImpl");
		//增加集中模型成员
		serviceMap.put("CentralUpgradeService","kd.epm.eb.service.memberUpgrade.CentralUpgradeServiceImpl");

		//升级结构化
		serviceMap.put("bussmodelupService","kd.epm.eb.service.control.ControlRecordUpImpl");
		//升级业务模型
		serviceMap.put("bussmodelupbillService","kd.epm.eb.service.control.BussnessMoldeUpImpl");

		//预算编制过滤
		serviceMap.put("ControlColumFilterService", "kd.epm.eb.service.controlUpgrade.ControlColumFilterServiceImpl");

		//报表字段数据注册
		serviceMap.put("FieldRegisterUpgradeService", "kd.epm.eb.service.controlUpgrade.FieldRegisterUpgradeServiceImpl");


		//rpt分录升级
		serviceMap.put("RptSchemeUpgradeService","kd.epm.eb.service.scheme.RptSchemeUpgradeServiceImpl");

		//结构化中业务单据 更新模型修改为 任务关联的模型以及更改类型
		serviceMap.put("BudgetControlUpgradeService","kd.epm.eb.service.controlUpgrade.BudgetControlUpgradeServiceImpl");


		serviceMap.put("ApplicationScenarioUpgradeService", "kd.epm.eb.service.ApplicationScenarioUpgradeServiceImpl");


		// Here the value's simple class name equals the key, while most values end in Impl. Either
		// form works, because only the key is looked up.
		serviceMap.put("OldTempTableAddColsService","kd.epm.eb.service.apply.OldTempTableAddColsService");

		//动态模型的sql更改类型升级
		serviceMap.put("BgmdChangeTypeSqlInsertMemUpService", "kd.epm.eb.service.modelUpgrade.BgmdChangeTypeSqlInsertMemUpServiceImpl");

		serviceMap.put("ApprovePlanTransplantService","kd.epm.eb.service.ApprovePlanTransplantServiceImpl");

		//预算编制前端 成员权限作用扩展到视图的pageid
		serviceMap.put("BgControlDimRuleUpService", "kd.epm.eb.service.BgControlDimRuleUpServiceImpl");

		serviceMap.put("ApproveBillUpdateService","kd.epm.eb.service.approve.ApproveBillUpdateServiceImpl");

		//投资白名单
		serviceMap.put("WhiteListUpgrade","kd.epm.eb.service.upgrade.WhiteListUpgradeImpl");

		//机构权限维度
		serviceMap.put("DimMembPermUpdateService", "kd.epm.eb.service.modelUpgrade.DimMembPermUpdateServiceImpl");

		serviceMap.put("BgmPermControlDimUpService", "kd.epm.eb.service.modelUpgrade.BgmPermControlDimUpServiceImpl");


		serviceMap.put("ReportProcessNewService", "kd.epm.eb.service.newreport.ReportProcessNewServiceImpl");


		serviceMap.put("AnalyseSchemePreSetService", "kd.epm.eb.service.execAnalyse.AnalyseSchemePreSetServiceImpl");

		serviceMap.put("DimensionRelationService","kd.epm.eb.service.DimensionRelationServiceImpl");


		//更改模板库的部分更改底层-跟新模型和模板绑定关系
		serviceMap.put("TemplateRelationUpdateService", "kd.epm.eb.service.TemplateRelationUpdateServiceImpl");

		//控制维度为空时的方案升级为控制维度为“用户”
		serviceMap.put("ControlTypeUserDefinedDimUpgrade", "kd.epm.eb.service.upgrade.ControlTypeUserDefinedDimUpgradeImpl");

		serviceMap.put("MemberTemplateQuoteUpdateService", "kd.epm.eb.service.memberQuote.MemberTemplateQuoteUpdateServiceImpl");

		serviceMap.put("MemberQuoteUpdateService", "kd.epm.eb.service.memberQuote.MemberQuoteUpdateServiceImpl");

		serviceMap.put("RepairedAdjustDataService","kd.epm.eb.service.adjust.RepairedAdjustDataServiceImpl");

		serviceMap.put("LanguageUpgradeService","kd.epm.eb.service.Language.LanguageUpgradeImpl");

		serviceMap.put("CubeManagerUpgradeService","kd.epm.eb.service.cube.CubeManagerUpgradeImpl");

		serviceMap.put("VersionDataValidationRecordUpService","kd.epm.eb.service.VersionDataValidationRecordUpServiceImpl");
		serviceMap.put("AdjustMenuPermUpgradeService","kd.epm.eb.service.adjuest.AdjustMenuPermUpgradeServiceImpl");

		//升级 任务下发类型
		serviceMap.put("TaskDispatchUpgradeService", "kd.epm.eb.service.TaskDispatchUpgradeServiceImpl");
	}

	/**
	 * Returns the object for serviceName or throws; it never returns null for an unregistered
	 * name. Worked example: "ITemplateMutexService" yields the class name
	 * kd.epm.eb.service.template.TemplateMutexService, and the returned object can be cast to
	 * ITemplateMutexService.
	 */
	public static Object getService(String serviceName) {
		// A null serviceName also ends in the exception below, because no entry in this table has
		// a null key, so HashMap.get(null) returns null.
		String className = serviceMap.get(serviceName);
		if (null == className) {
			// The unknown name is passed as the format argument for the %s placeholder, so the
			// message shows which key was requested. The text is loaded through ResManager under
			// the resource key ServiceFactory_0.
			throw new RuntimeException(ResManager.loadResFormat("%s对应的服务实现未找到", "ServiceFactory_0", "epm-eb-mservice", new Object[] {serviceName}));
		}
		// Nothing earlier checks that the stored class name points to a real class. The string
		// from the table is used only here, each time its key is requested, so a wrong value
		// surfaces at lookup time rather than at class load.
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
