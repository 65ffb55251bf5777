/*
 * Starts a Spring application whose only startup work runs on a separate thread: one upgrade pass
 * inside lock.mutexRun on a lock file under download/. When that call returns false, it prints
 * that another updater is running.
 */
package cn.ku52.taishan.upgrade;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

@SpringBootApplication
public class UpgradeApplication implements CommandLineRunner {
    @Autowired
    ApplicationContext context;
    @Autowired
    UpgradeService upgradeService;

	public static void main(String[] args) {
        SpringApplication.run(UpgradeApplication.class, args);
	}

    @Override
    public void run(String... args) {
        new Thread(()->{
            Lock lock = new Lock();
            boolean isRun = lock.mutexRun("download/upgrade.lock", ()->{
                try {
                    upgradeService.update();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
            if(!isRun){
                System.out.println("已有更新程序在运行中");
            }

            // The context is closed only after the guarded call returns, so the process ends once
            // the upgrade finishes or is skipped.
            SpringApplication.exit(context);
        }).start();
    }
}
